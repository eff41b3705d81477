/*
 * Holds the sync manifest as plain public fields, which the HTTP server turns into JSON with Gson.
 * It lists the mods, config files and client-content files a client should have, each with a
 * SHA-256 text and a size, along with server and mod-loader details. ServerInfo is a reduced view
 * built from a manifest that carries counts in place of the lists.
 */
package com.fenmevio.nlaunchersync.manifest;

import java.util.ArrayList;
import java.util.List;

public class SyncManifest {

    public String serverName;
    public String minecraftVersion;
    public String modLoader;
    public String modLoaderVersion;
    public int syncPort;
    public String clientModPolicy;
    /**
     * The lists start empty rather than null, so ServerInfo.from and the server's download
     * handlers can work on a manifest created with the default constructor.
     */
    public List<String> allowedClientMods = new ArrayList<>();
    public List<ModEntry> mods = new ArrayList<>();
    public List<ConfigEntry> configs = new ArrayList<>();
    public List<ClientContentEntry> clientContent = new ArrayList<>();

    public static class ModEntry {
        /**
         * Compared exactly against the requested name and resolved inside the mods folder, so it
         * must be a bare file name.
         */
        public String fileName;
        public String sha256;
        public long fileSize;
        /**
         * Both constructors leave this at true.
         */
        public boolean required = true;
        /**
         * Boxed and string ids stay null when unknown, and Gson's default settings leave null
         * fields out of the JSON.
         */
        public Integer curseForgeId;
        public Integer curseForgeFileId;
        public String modrinthId;
        public String modrinthVersionId;

        /**
         * Creates an empty entry to be filled field by field.
         */
        public ModEntry() {}

        public ModEntry(String fileName, String sha256, long fileSize) {
            this.fileName = fileName;
            this.sha256 = sha256;
            this.fileSize = fileSize;
        }

        public ModEntry(String fileName, String sha256, long fileSize, Integer curseForgeId, Integer curseForgeFileId, String modrinthId, String modrinthVersionId) {
            this.fileName = fileName;
            this.sha256 = sha256;
            this.fileSize = fileSize;
            this.curseForgeId = curseForgeId;
            this.curseForgeFileId = curseForgeFileId;
            this.modrinthId = modrinthId;
            this.modrinthVersionId = modrinthVersionId;
        }
    }

    public static class ConfigEntry {
        /**
         * Relative to the server root and may contain slashes, e.g. "config/a.toml".
         */
        public String path;
        public String sha256;
        public long fileSize;

        public ConfigEntry() {}

        public ConfigEntry(String path, String sha256, long fileSize) {
            this.path = path;
            this.sha256 = sha256;
            this.fileSize = fileSize;
        }
    }

    public static class ClientContentEntry {
        /**
         * Relative to the ClientContent folder under the server directory.
         */
        public String path;
        public String sha256;
        public long fileSize;

        public ClientContentEntry() {}

        public ClientContentEntry(String path, String sha256, long fileSize) {
            this.path = path;
            this.sha256 = sha256;
            this.fileSize = fileSize;
        }
    }

    /**
     * Returned by the info endpoint, which requires no authorization.
     */
    public static class ServerInfo {
        public String serverName;
        public String minecraftVersion;
        public String modLoader;
        public String modLoaderVersion;
        public int modCount;
        public int configCount;
        public int clientContentCount;
        public String clientModPolicy;

        /**
         * Copies the scalar fields and replaces each list with its size; it throws if any of the
         * three lists is null.
         */
        public static ServerInfo from(SyncManifest manifest) {
            ServerInfo info = new ServerInfo();
            info.serverName = manifest.serverName;
            info.minecraftVersion = manifest.minecraftVersion;
            info.modLoader = manifest.modLoader;
            info.modLoaderVersion = manifest.modLoaderVersion;
            info.modCount = manifest.mods.size();
            info.configCount = manifest.configs.size();
            info.clientContentCount = manifest.clientContent.size();
            info.clientModPolicy = manifest.clientModPolicy;
            return info;
        }
    }
}
