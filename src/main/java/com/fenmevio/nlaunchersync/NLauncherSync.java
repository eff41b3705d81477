/*
 * Registers itself on the Forge event bus, so that server start builds the config, manifest,
 * console buffer and HTTP server, server stopping tears the buffer and HTTP server down, and
 * command registration adds the nlsync commands. The config and manifest fields are shared with a
 * reload callback handed to SyncCommands. That callback replaces both fields and pushes the new
 * manifest into the running HTTP server and into SyncCommands.
 */
package com.fenmevio.nlaunchersync;

import com.fenmevio.nlaunchersync.command.SyncCommands;
import com.fenmevio.nlaunchersync.config.SyncConfig;
import com.fenmevio.nlaunchersync.http.AdminHandler;
import com.fenmevio.nlaunchersync.http.ConsoleLogBuffer;
import com.fenmevio.nlaunchersync.http.SyncHttpServer;
import com.fenmevio.nlaunchersync.manifest.ManifestBuilder;
import com.fenmevio.nlaunchersync.manifest.SyncManifest;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod(Constants.MOD_ID)
public class NLauncherSync {

    private SyncHttpServer httpServer;
    private SyncConfig config;
    private SyncManifest manifest;
    private ConsoleLogBuffer consoleBuffer;

    public NLauncherSync() {
        // Without this registration none of the @SubscribeEvent methods below would run, so
        // nothing would start, stop or register commands.
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        startSync(event.getServer());
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        stopSync();
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        SyncCommands.register(event.getDispatcher());
    }

    private void startSync(MinecraftServer server) {
        var serverDir = server.m_6237_().toPath();
        Constants.LOG.info("Starting NLauncher Server Sync...");

        // The config is loaded first because both the manifest builder and the HTTP port depend on
        // it.
        config = SyncConfig.load(serverDir);

        var builder = new ManifestBuilder(serverDir, config);
        manifest = builder.build();

        // The reload callback re-reads the config from disk and rebuilds the manifest. It stores
        // both in this instance, the HTTP server and SyncCommands, then returns the manifest so
        // the reload command can report its counts.
        SyncCommands.init(manifest, config, () -> {
            config = SyncConfig.load(serverDir);
            var newManifest = new ManifestBuilder(serverDir, config).build();
            
            // Update the server manifest and HTTP server
            manifest = newManifest;
            // httpServer is null after stopSync, so a reload at that point only updates the fields
            // and SyncCommands.
            if (httpServer != null) {
                httpServer.updateManifest(newManifest);
            }
            
            // Also update SyncCommands reference
            SyncCommands.updateManifest(newManifest);
            SyncCommands.updateConfig(config);
            
            return newManifest;
        });

        // The lambda runs on each check, so whitelist and ban state are consulted per call. With
        // the whitelist enabled, only checkWhitelist decides. Otherwise any UUID not reported as
        // banned is accepted.
        SyncHttpServer.AuthChecker authChecker = uuid -> {
            if (SyncHttpServer.isWhitelistEnabled(serverDir)) {
                return SyncHttpServer.checkWhitelist(serverDir, uuid);
            }
            return !SyncHttpServer.isPlayerBanned(serverDir, uuid);
        };

        consoleBuffer = new ConsoleLogBuffer(2000);
        // Attached before the HTTP server starts and detached first in stopSync.
        consoleBuffer.attach();

        // The port is read once here. The reload callback only swaps the manifest and never
        // recreates the server, so a changed port applies only at the next startSync.
        httpServer = new SyncHttpServer(config.server.port, manifest, serverDir, authChecker);
        try {
            httpServer.start();

            // Register admin endpoints on the same port
            var adminHandler = new AdminHandler(server, consoleBuffer);
            adminHandler.register(httpServer.getHttpServer());
            Constants.LOG.info("Admin endpoints registered");
        } catch (Exception e) {
            // On failure the console buffer stays attached and httpServer stays set, so stopSync
            // still detaches the buffer and calls stop.
            Constants.LOG.error("Failed to start sync HTTP server on port {}", config.server.port, e);
        }
    }

    /**
     * Each resource is nulled after release, so a second call does nothing. The config and
     * manifest fields are left in place.
     */
    private void stopSync() {
        if (consoleBuffer != null) {
            consoleBuffer.detach();
            consoleBuffer = null;
        }
        if (httpServer != null) {
            httpServer.stop();
            httpServer = null;
        }
    }
}
