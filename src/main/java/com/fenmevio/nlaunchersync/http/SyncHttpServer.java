/*
 * Serves a sync manifest and the files it lists over the JDK's built-in HTTP server, so clients
 * can fetch server info, the full manifest, and individual mod, config and client-content files.
 * Every handler answers non-GET requests with 405. All handlers except the info endpoint also
 * require an X-Player-UUID header that passes the supplied AuthChecker. Download handlers serve a
 * file only when its name or path appears in the current manifest, which updateManifest can swap
 * at any time. Static helpers read whitelist.json, banned-players.json and server.properties from
 * a server directory.
 */
package com.fenmevio.nlaunchersync.http;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fenmevio.nlaunchersync.Constants;
import com.fenmevio.nlaunchersync.manifest.SyncManifest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SyncHttpServer {

    /**
     * Shared by all handler threads, which is fine because Gson instances are thread-safe.
     */
    private static final Gson GSON = new GsonBuilder().create();

    private HttpServer server;
    /**
     * Volatile so that pool threads running handlers see a manifest replaced by updateManifest
     * without any locking.
     */
    private volatile SyncManifest manifest;
    private final Path serverDir;
    private final int port;
    private final AuthChecker authChecker;

    @FunctionalInterface
    public interface AuthChecker {
        /**
         * Receives the UUID after checkAuth has stripped its dashes, lowercased it and checked
         * that it is 32 characters long; returning false makes the request fail with 403.
         */
        boolean isAuthorized(String normalizedUuid);
    }

    public SyncHttpServer(int port, SyncManifest manifest, Path serverDir, AuthChecker authChecker) {
        this.port = port;
        this.manifest = manifest;
        this.serverDir = serverDir;
        this.authChecker = authChecker;
    }

    public void updateManifest(SyncManifest newManifest) {
        this.manifest = newManifest;
    }

    /**
     * Null until start has run.
     */
    public HttpServer getHttpServer() {
        return server;
    }

    /**
     * The backlog of 0 lets the system pick its default. Contexts match by path prefix, so
     * "/download/mods/x.jar" reaches the mod handler. Four pool threads serve requests
     * concurrently.
     */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/info", this::handleInfo);
        server.createContext("/manifest", this::handleManifest);
        server.createContext("/download/mods/", this::handleModDownload);
        server.createContext("/download/configs/", this::handleConfigDownload);
        server.createContext("/download/clientcontent/", this::handleClientContentDownload);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        Constants.LOG.info("NLauncher Sync HTTP server started on port {}", port);
    }

    /**
     * Does nothing if start never ran. Otherwise it waits up to 2 seconds for running exchanges,
     * then shuts down the thread pool that start installed, which is why the cast holds.
     */
    public void stop() {
        if (server != null) {
            server.stop(2);
            ((ExecutorService) server.getExecutor()).shutdown();
            Constants.LOG.info("NLauncher Sync HTTP server stopped");
        }
    }

    /**
     * Needs no authorization and returns only summary fields and counts, never the file lists.
     */
    private void handleInfo(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }

        SyncManifest.ServerInfo info = SyncManifest.ServerInfo.from(manifest);
        sendJson(exchange, 200, info);
    }

    private void handleManifest(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }

        // When checkAuth returns false it has already sent the 403 reply, so the handler only
        // returns.
        if (!checkAuth(exchange)) {
            return;
        }

        sendJson(exchange, 200, manifest);
    }

    private void handleModDownload(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }

        if (!checkAuth(exchange)) {
            return;
        }

        // getPath yields the decoded path, so an encoded "%2F" arrives here as "/" and is rejected
        // by the next check.
        String path = exchange.getRequestURI().getPath();
        String fileName = path.substring("/download/mods/".length());

        // The name must be a single entry inside the mods folder. Separators and ".." give 400,
        // and so does an empty name, as in a request to "/download/mods/".
        if (fileName.contains("..") || fileName.contains("/") || fileName.contains("\\") || fileName.isEmpty()) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }

        // Verify file is in manifest
        boolean inManifest = manifest.mods.stream()
                .anyMatch(m -> m.fileName.equals(fileName));
        if (!inManifest) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }

        // sendFile still answers 404 when a listed file is missing from disk.
        Path modFile = serverDir.resolve("mods").resolve(fileName);
        sendFile(exchange, modFile);
    }

    private void handleConfigDownload(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }

        if (!checkAuth(exchange)) {
            return;
        }

        // The raw path is taken so the remainder can be decoded below. "config%2Fa.toml" and
        // "config/a.toml" both decode to the same string.
        String path = exchange.getRequestURI().getRawPath();
        // URL-decode the path (e.g. %2F -> /)
        String encodedPath = path.substring("/download/configs/".length());
        // URLDecoder also turns "+" into a space, so a path containing a literal "+" must be
        // requested as "%2B" to match the manifest.
        String configPath = URLDecoder.decode(encodedPath, StandardCharsets.UTF_8);

        // Slashes are allowed here because the decoded value is a relative path under serverDir;
        // any occurrence of ".." gives 400.
        if (configPath.contains("..")) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }

        // Verify path is in manifest
        boolean inManifest = manifest.configs.stream()
                .anyMatch(c -> c.path.equals(configPath));
        // The match uses exact string equality, so any difference in case or separators gives 404.
        if (!inManifest) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }

        // Config paths are relative to the server root, e.g. "config/a.toml" resolves to
        // serverDir/config/a.toml.
        Path file = serverDir.resolve(configPath);
        sendFile(exchange, file);
    }

    private void handleClientContentDownload(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }

        if (!checkAuth(exchange)) {
            return;
        }

        // Decoded the same way as in the config handler, so "%2F" and "/" are equivalent.
        String path = exchange.getRequestURI().getRawPath();
        String encodedPath = path.substring("/download/clientcontent/".length());
        String contentPath = URLDecoder.decode(encodedPath, StandardCharsets.UTF_8);

        if (contentPath.contains("..")) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }

        // Verify path is in manifest
        boolean inManifest = manifest.clientContent.stream()
                .anyMatch(c -> c.path.equals(contentPath));
        if (!inManifest) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }

        // Client-content paths are relative to the ClientContent folder, e.g. "packs/x.zip"
        // resolves to serverDir/ClientContent/packs/x.zip.
        Path file = serverDir.resolve("ClientContent").resolve(contentPath);
        sendFile(exchange, file);
    }

    /**
     * Every failure sends the same 403 body {"error":"not_authorized"} and returns false, so
     * callers only need to stop. A true result means nothing has been written to the exchange yet.
     */
    private boolean checkAuth(HttpExchange exchange) throws IOException {
        String uuid = exchange.getRequestHeaders().getFirst("X-Player-UUID");
        if (uuid == null || uuid.isEmpty()) {
            sendJson(exchange, 403, new ErrorResponse("not_authorized"));
            return false;
        }

        // Strip dashes and lowercase for comparison
        String normalized = uuid.replace("-", "").toLowerCase();
        // A 36-character dashed UUID becomes 32 characters here. Any other length is refused
        // before the checker is called, and containsUuid relies on this length when it slices the
        // string.
        if (normalized.length() != 32) {
            sendJson(exchange, 403, new ErrorResponse("not_authorized"));
            return false;
        }

        if (!authChecker.isAuthorized(normalized)) {
            sendJson(exchange, 403, new ErrorResponse("not_authorized"));
            return false;
        }

        return true;
    }

    /**
     * Returns false when the file is absent or unreadable, so a missing whitelist lets nobody
     * match. The lookup is the plain-text search in containsUuid.
     */
    public static boolean checkWhitelist(Path serverDir, String dashlessUuid) {
        Path whitelistFile = serverDir.resolve("whitelist.json");
        if (!Files.exists(whitelistFile)) {
            return false;
        }

        try {
            String content = Files.readString(whitelistFile);
            return containsUuid(content, dashlessUuid);
        } catch (IOException e) {
            Constants.LOG.error("Failed to read whitelist.json", e);
            return false;
        }
    }

    /**
     * Reads the "white-list" key. A missing file, a missing key, a read failure or any value other
     * than "true" (case-insensitive) gives false.
     */
    public static boolean isWhitelistEnabled(Path serverDir) {
        Path serverProperties = serverDir.resolve("server.properties");
        if (!Files.exists(serverProperties)) {
            return false;
        }

        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(serverProperties)) {
            properties.load(in);
            return Boolean.parseBoolean(properties.getProperty("white-list", "false"));
        } catch (IOException e) {
            Constants.LOG.warn("Failed to read server.properties for whitelist setting", e);
            return false;
        }
    }

    /**
     * A missing or unreadable ban list returns false, so in those cases the player is not treated
     * as banned.
     */
    public static boolean isPlayerBanned(Path serverDir, String dashlessUuid) {
        Path bannedPlayersFile = serverDir.resolve("banned-players.json");
        if (!Files.exists(bannedPlayersFile)) {
            return false;
        }

        try {
            String content = Files.readString(bannedPlayersFile);
            return containsUuid(content, dashlessUuid);
        } catch (IOException e) {
            Constants.LOG.error("Failed to read banned-players.json", e);
            return false;
        }
    }

    /**
     * Searches the lowercased file text instead of parsing JSON, so a match anywhere in the file
     * counts. The input must be 32 lowercase characters, or substring throws. For example,
     * "0123456789abcdef0123456789abcdef" is also searched as
     * "01234567-89ab-cdef-0123-456789abcdef".
     */
    private static boolean containsUuid(String content, String dashlessUuid) {
        String lowered = content.toLowerCase(Locale.ROOT);

        String dashed = dashlessUuid.substring(0, 8) + "-"
                + dashlessUuid.substring(8, 12) + "-"
                + dashlessUuid.substring(12, 16) + "-"
                + dashlessUuid.substring(16, 20) + "-"
                + dashlessUuid.substring(20);

        return lowered.contains(dashed) || lowered.contains(dashlessUuid);
    }

    /**
     * The exact body length is declared before writing, and closing the body stream completes the
     * exchange.
     */
    private void sendJson(HttpExchange exchange, int statusCode, Object obj) throws IOException {
        byte[] bytes = GSON.toJson(obj).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(statusCode, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * Reads the whole file into memory so its length can go in the headers. The download name is
     * the last element of the path.
     */
    private void sendFile(HttpExchange exchange, Path file) throws IOException {
        if (!Files.exists(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }

        byte[] data = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getFileName() + "\"");
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(data);
        }
    }

    /**
     * Gson serializes this as {"error": "..."} from its single field.
     */
    private static class ErrorResponse {
        final String error;

        ErrorResponse(String error) {
            this.error = error;
        }
    }
}
