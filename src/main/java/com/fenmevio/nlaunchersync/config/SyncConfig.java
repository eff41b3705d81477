/*
 * Settings map to JSON through Gson, with defaults taken from field initializers. Gson builds
 * objects through the implicit no-arg constructors, so keys missing from the file keep these
 * defaults. load reads config/nlauncher-sync.json under the server directory and falls back to a
 * fresh default instance when needed.
 */
package com.fenmevio.nlaunchersync.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.fenmevio.nlaunchersync.Constants;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class SyncConfig {

    /**
     * Pretty printing makes a written default file multi-line and easy to edit by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public Server server = new Server();
    public Sync sync = new Sync();
    public ClientMods clientMods = new ClientMods();

    public static class Server {
        public String name = "My Minecraft Server";
        public int port = 25580;
    }

    public static class Sync {
        public List<String> configs = new ArrayList<>();
        public List<String> excludeMods = new ArrayList<>();
    }

    public static class ClientMods {
        /**
         * The policy is a free string with no validation here; the status command simply prints
         * it.
         */
        public String policy = "open";
        public List<String> allowed = new ArrayList<>();
    }

    /**
     * A missing, empty or unreadable file falls back to defaults; in those cases the defaults are
     * written back to the same path, replacing any existing file. A file that is not valid JSON
     * also falls back to defaults, but is left as it is.
     */
    public static SyncConfig load(Path serverDir) {
        // For a server directory /srv/mc, this resolves to /srv/mc/config/nlauncher-sync.json.
        Path configPath = serverDir.resolve("config").resolve("nlauncher-sync.json");

        if (Files.exists(configPath)) {
            try (Reader reader = Files.newBufferedReader(configPath)) {
                SyncConfig config = GSON.fromJson(reader, SyncConfig.class);
                // A null result means the reader held no JSON value, so control drops to the
                // default-writing code below.
                if (config != null) {
                    Constants.LOG.info("Loaded config from {}", configPath);
                    return config;
                }
            } catch (IOException e) {
                // No return here: control falls through and defaults are written over the
                // unreadable file.
                Constants.LOG.error("Failed to read config file, using defaults", e);
            } catch (JsonParseException e) {
                Constants.LOG.error("Invalid JSON in config file {}, using defaults", configPath, e);
                return new SyncConfig();
            }
        }

        SyncConfig config = new SyncConfig();
        try {
            // createDirectories also succeeds when the folder already exists, so only a missing
            // config directory is created.
            Files.createDirectories(configPath.getParent());
            try (Writer writer = Files.newBufferedWriter(configPath)) {
                GSON.toJson(config, writer);
            }
            Constants.LOG.info("Created default config at {}", configPath);
        } catch (IOException e) {
            // A write failure still returns the defaults, so load never returns null and never
            // throws IOException.
            Constants.LOG.error("Failed to write default config", e);
        }
        return config;
    }
}
