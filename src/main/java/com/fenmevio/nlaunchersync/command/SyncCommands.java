/*
 * A static holder connects the mod instance with the Brigadier command tree. init stores the
 * manifest, the config and a refresher, the update methods replace them, and register adds /nlsync
 * with reload and status subcommands. The commands read the static fields only when executed, so
 * registration can happen independently of init. Until init has run, the commands only report that
 * sync is not initialized.
 */
package com.fenmevio.nlaunchersync.command;

import com.mojang.brigadier.CommandDispatcher;
import com.fenmevio.nlaunchersync.config.SyncConfig;
import com.fenmevio.nlaunchersync.manifest.SyncManifest;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public class SyncCommands {

    /**
     * These fields are static and shared by every command execution. init sets them, the update
     * methods and reload replace them.
     */
    private static SyncManifest currentManifest;
    private static SyncConfig currentConfig;
    private static ManifestRefresher refresher;

    @FunctionalInterface
    public interface ManifestRefresher {
        SyncManifest refresh();
    }

    public static void init(SyncManifest manifest, SyncConfig config, ManifestRefresher refresherFn) {
        currentManifest = manifest;
        currentConfig = config;
        refresher = refresherFn;
    }

    public static void updateManifest(SyncManifest manifest) {
        currentManifest = manifest;
    }

    public static void updateConfig(SyncConfig config) {
        currentConfig = config;
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires predicate sits on the root node, so it gates reload and status alike.
        dispatcher.register(Commands.m_82127_("nlsync")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("reload")
                        .executes(ctx -> {
                            if (refresher != null) {
                                var newManifest = refresher.refresh();
                                // Setting the field here keeps status current even if a refresher
                                // does not call updateManifest itself.
                                currentManifest = newManifest;
                                // With 12 mods and 3 configs, the message reads "Manifest
                                // reloaded. 12 mods, 3 configs."
                                ctx.getSource().m_288197_(() -> text(
                                        "\u00a7a[NLauncher Sync] \u00a7rManifest reloaded. " +
                                                newManifest.mods.size() + " mods, " +
                                                newManifest.configs.size() + " configs."), true);
                            } else {
                                ctx.getSource().m_81352_(text("\u00a7c[NLauncher Sync] \u00a7rSync not initialized."));
                            }
                            // Reload returns 1 even when uninitialized, while status returns 0 in
                            // that case.
                            return 1;
                        }))
                .then(Commands.m_82127_("status")
                        .executes(ctx -> {
                            // Either value missing means init has not run yet.
                            if (currentManifest == null || currentConfig == null) {
                                ctx.getSource().m_81352_(text("\u00a7c[NLauncher Sync] \u00a7rSync not initialized."));
                                return 0;
                            }
                            // The port shown comes from the current config, which after a reload
                            // can differ from the port the HTTP server actually listens on.
                            ctx.getSource().m_288197_(() -> text(
                                    "\u00a7a[NLauncher Sync] \u00a7rStatus:\n" +
                                            "  Port: \u00a7e" + currentConfig.server.port + "\u00a7r\n" +
                                            "  Mods: \u00a7e" + currentManifest.mods.size() + "\u00a7r\n" +
                                            "  Configs: \u00a7e" + currentManifest.configs.size() + "\u00a7r\n" +
                                            "  Policy: \u00a7e" + currentConfig.clientMods.policy + "\u00a7r\n" +
                                            "  Server: \u00a7e" + currentConfig.server.name
                            ), false);
                            return 1;
                        })));
    }

    /**
     * Shared helper, so every message above is built the same way.
     */
    private static Component text(String s) {
        return Component.m_237113_(s);
    }
}
