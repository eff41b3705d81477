/*
 * Builds the manifest the sync server offers. It fills in server and mod loader details from the
 * config and PlatformHelper, then adds a path, SHA-256 and size entry for each mod jar, synced
 * config file and ClientContent file under the server folder. build fills the metadata first. It
 * then calls addFiles once for mods, once per configured config path and once for ClientContent,
 * and a factory chooses the entry type for each call. A missing folder, a missing config path or
 * an unreadable file is logged and left out, so the build still finishes.
 */
package com.fenmevio.nlaunchersync.manifest;

import com.fenmevio.nlaunchersync.Constants;
import com.fenmevio.nlaunchersync.config.SyncConfig;
import com.fenmevio.nlaunchersync.platform.PlatformHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class ManifestBuilder {

    private final Path serverDir;
    private final SyncConfig config;

    /**
     * Lets one addFiles fill any of the three entry lists: the ModEntry, ConfigEntry and
     * ClientContentEntry constructors are passed as method references taking (path, sha256,
     * fileSize).
     */
    @FunctionalInterface
    private interface EntryFactory<T> {
        T create(String path, String sha256, long fileSize);
    }

    public ManifestBuilder(Path serverDir, SyncConfig config) {
        this.serverDir = serverDir;
        this.config = config;
    }

    public SyncManifest build() {
        SyncManifest manifest = new SyncManifest();
        manifest.serverName = config.server.name;
        manifest.minecraftVersion = PlatformHelper.getMinecraftVersion();
        manifest.modLoader = PlatformHelper.getModLoaderName();
        manifest.modLoaderVersion = PlatformHelper.getModLoaderVersion();
        manifest.syncPort = config.server.port;
        manifest.clientModPolicy = config.clientMods.policy;
        manifest.allowedClientMods = config.clientMods.allowed;

        // Only jars directly in mods/: the mod route refuses names holding '/'
        Path modsDir = serverDir.resolve("mods");
        // Depth 1 with base equal to root makes each path the bare file name, so mods/a.jar is
        // listed as "a.jar", and excludeMods is matched against that same bare name.
        addFiles(modsDir, modsDir, 1, name -> name.endsWith(".jar") && !config.sync.excludeMods.contains(name),
                manifest.mods, SyncManifest.ModEntry::new);

        // Config paths are relative to the server folder; a folder adds every file under it
        for (String entry : config.sync.configs) {
            // Passing serverDir as base keeps the listed folder in each path, so the entry
            // config/folder yields config/folder/sub/x.cfg rather than sub/x.cfg.
            Path path = serverDir.resolve(entry);
            // This warns about a stale name such as config/missing.toml and moves on; addFiles
            // would otherwise skip it silently.
            if (!Files.exists(path)) {
                Constants.LOG.warn("Synced config {} does not exist, skipping", entry);
                continue;
            }
            addFiles(path, serverDir, Integer.MAX_VALUE, name -> true, manifest.configs, SyncManifest.ConfigEntry::new);
        }
        // Each addFiles call sorts only its own walk, so the combined list is sorted again by path
        // here; nothing removes a file reached through two config entries.
        manifest.configs.sort(Comparator.comparing(c -> c.path));

        Path contentDir = serverDir.resolve("ClientContent");
        // Paths are relative to ClientContent itself, so ClientContent/textures/t.png is listed as
        // textures/t.png.
        addFiles(contentDir, contentDir, Integer.MAX_VALUE, name -> true, manifest.clientContent, SyncManifest.ClientContentEntry::new);

        Constants.LOG.info("Manifest built: {} mods, {} configs, {} client content files",
                manifest.mods.size(), manifest.configs.size(), manifest.clientContent.size());
        return manifest;
    }

    /**
     * Adds each file under root whose name passes the filter, by its path relative to base with '/'
     * separators and in path order; a missing root adds nothing and an unreadable file is left out.
     */
    private <T> void addFiles(Path root, Path base, int depth, Predicate<String> filter, List<T> entries, EntryFactory<T> factory) {
        if (!Files.exists(root)) {
            return;
        }
        // Files.walk counts the root as depth 0, so 1 reaches only root's direct children and
        // Integer.MAX_VALUE the whole tree; a root that is a regular file yields just itself.
        try (Stream<Path> files = Files.walk(root, depth)) {
            // toList finishes the directory listing before any file is hashed, and sorting gives
            // the same entry order on every build.
            for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                // The filter sees only the file name, never the folders above it.
                if (!filter.test(file.getFileName().toString())) {
                    continue;
                }
                try {
                    // Swapping the platform separator keeps manifest paths '/'-separated on every
                    // system, e.g. config\synced.toml becomes config/synced.toml on Windows.
                    String path = base.relativize(file).toString().replace(File.separatorChar, '/');
                    entries.add(factory.create(path, sha256(file), Files.size(file)));
                } catch (IOException e) {
                    Constants.LOG.error("Failed to read {}, leaving it out of the manifest", file, e);
                }
            }
        } catch (IOException | UncheckedIOException e) {
            Constants.LOG.error("Failed to list {}", root, e);
        }
    }

    /**
     * Streams the file through the digest into a null sink, so a large jar is hashed without being
     * held in memory; the result is 64 lowercase hex characters.
     */
    private static String sha256(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this checked exception is turned into
            // an unchecked one rather than declared.
            throw new IllegalStateException(e);
        }
        try (InputStream in = new DigestInputStream(Files.newInputStream(file), digest)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
