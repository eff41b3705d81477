/*
 * Serves an HTTP admin API for a running MinecraftServer, with one handler method per path bound
 * in register. Each handler checks the HTTP method first, then the caller's op level through
 * requireAdmin, and then does its work. Work that reads or changes server state is posted with
 * server.execute and handed back through a CompletableFuture, which the HTTP thread waits on with
 * a timeout. The caller's level comes from the X-Player-UUID and X-Player-Name request headers,
 * checked against server state and ops.json. A level of 3 or higher counts as admin, and every
 * reply is a small response object that sendJson writes as Gson JSON.
 */
package com.fenmevio.nlaunchersync.http;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.fenmevio.nlaunchersync.Constants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.UserBanListEntry;
import net.minecraft.server.players.UserWhiteListEntry;

public class AdminHandler {
    
    /**
     * One instance is shared by all requests. With default Gson settings the response classes'
     * field names become the JSON keys, and null fields, such as a null exception message in
     * CommandResponse, are left out.
     */
    private static final Gson GSON = new GsonBuilder().create();
    private final MinecraftServer server;
    /**
     * Filled by its own log appender and read here only by handleConsole.
     */
    private final ConsoleLogBuffer consoleBuffer;

    public AdminHandler(MinecraftServer server, ConsoleLogBuffer consoleBuffer) {
        this.server = server;
        this.consoleBuffer = consoleBuffer;
    }

    /**
     * HttpServer matches contexts by path prefix, so a request to /admin/players/extra is also
     * handled by handlePlayers.
     */
    public void register(HttpServer httpServer) {
        httpServer.createContext("/admin/auth", this::handleAuth);
        httpServer.createContext("/admin/players", this::handlePlayers);
        httpServer.createContext("/admin/command", this::handleCommand);
        httpServer.createContext("/admin/console/recent", this::handleConsole);
        httpServer.createContext("/admin/kick", this::handleKick);
        httpServer.createContext("/admin/ban", this::handleBan);
        httpServer.createContext("/admin/op", this::handleOp);
        httpServer.createContext("/admin/whitelist", this::handleWhitelist);
    }

    /**
     * No admin level is needed here: any GET gets back its computed level, and isAdmin is true
     * only from 3 up, so level 2 gives isAdmin false with opLevel 2.
     */
    private void handleAuth(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            // A length of -1 tells HttpServer that no body follows, which is why the exchange can
            // be closed at once.
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        int opLevel = getOpLevel(exchange);
        sendJson(exchange, 200, new AuthResponse(opLevel >= 3, opLevel));
    }

    private void handlePlayers(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        // When requireAdmin returns false it has already sent the 403 reply, so the handler must
        // only return.
        if (!requireAdmin(exchange)) return;

        try {
            CompletableFuture<PlayersResponse> future = new CompletableFuture<>();
            // The loop runs on the server's executor while this HTTP thread blocks on future
            // below.
            server.execute(() -> {
                try {
                    List<PlayerInfo> players = new ArrayList<>();
                    for (ServerPlayer p : server.m_6846_().m_11314_()) {
                        PlayerInfo info = new PlayerInfo();
                        info.name = p.m_36316_().getName();
                        info.uuid = p.m_20149_();
                        info.isOp = server.m_6846_().m_11303_(p.m_36316_());
                        info.health = p.m_21223_();
                        info.position = new PositionInfo();
                        info.position.x = p.m_20185_();
                        info.position.y = p.m_20186_();
                        info.position.z = p.m_20189_();
                        info.position.dimension = p.m_9236_().m_46472_().m_135782_().toString();
                        players.add(info);
                    }
                    future.complete(new PlayersResponse(players));
                } catch (Exception e) {
                    // A failure while reading players still completes the future normally, so the
                    // client gets an empty list with status 200 rather than an error.
                    future.complete(new PlayersResponse(List.of()));
                }
            });
            // If the server does not run the task within 5 seconds, get throws TimeoutException
            // and the outer catch replies 500; a task that finishes later completes a future
            // nobody reads.
            PlayersResponse response = future.get(5, TimeUnit.SECONDS);
            sendJson(exchange, 200, response);
        } catch (Exception e) {
            Constants.LOG.error("Failed to get player list", e);
            sendJson(exchange, 500, new ErrorResponse("internal_error"));
        }
    }

    private void handleCommand(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        if (!requireAdmin(exchange)) return;

        try {
            // The body must parse as a JSON object; malformed or non-object bodies throw and end
            // in the 500 branch, not in a 400.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            String command = json.has("command") ? json.get("command").getAsString() : null;

            if (command == null || command.isEmpty()) {
                sendJson(exchange, 400, new ErrorResponse("missing_command"));
                return;
            }

            // Remove leading slash if present
            if (command.startsWith("/")) {
                // Only one leading slash is stripped, so "//say hi" is run as "/say hi".
                command = command.substring(1);
            }

            // The lambda needs an effectively final copy because command is reassigned above.
            String finalCommand = command;
            CompletableFuture<CommandResponse> future = new CompletableFuture<>();
            server.execute(() -> {
                try {
                    int result = server.m_129892_().m_230957_(server.m_129893_(), finalCommand);
                    // A result above zero is reported as success, and zero or below as failure;
                    // either way the status is 200.
                    future.complete(new CommandResponse(result > 0, result > 0 ? "Command executed successfully" : "Command failed"));
                } catch (Exception e) {
                    future.complete(new CommandResponse(false, e.getMessage()));
                }
            });
            // Commands get a 10-second wait, twice the other handlers'; on timeout the reply is
            // 500.
            CommandResponse response = future.get(10, TimeUnit.SECONDS);
            sendJson(exchange, 200, response);
        } catch (Exception e) {
            Constants.LOG.error("Failed to execute command", e);
            sendJson(exchange, 500, new ErrorResponse("internal_error"));
        }
    }

    private void handleConsole(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        if (!requireAdmin(exchange)) return;

        // Defaults are every buffered line newer than 0 ms, capped at 500 lines.
        long since = 0;
        int limit = 500;
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            // Pairs are split on & and the first =, with values not URL-decoded. Pairs without =
            // are skipped and unparseable numbers keep the default, so ?since=abc&limit=20 gives
            // since 0 and limit 20.
            for (String param : query.split("&")) {
                String[] kv = param.split("=", 2);
                if (kv.length == 2) {
                    try {
                        if ("since".equals(kv[0])) since = Long.parseLong(kv[1]);
                        else if ("limit".equals(kv[0])) limit = Integer.parseInt(kv[1]);
                    } catch (NumberFormatException ignored) {}
                }
            }
        }

        List<ConsoleLogBuffer.LogEntry> lines = consoleBuffer.getLinesSince(since, limit);
        List<ConsoleLineInfo> lineInfos = new ArrayList<>();
        for (ConsoleLogBuffer.LogEntry entry : lines) {
            lineInfos.add(new ConsoleLineInfo(entry.timestamp, entry.level, entry.message));
        }
        // serverTime is the server clock at reply time, in the same milliseconds as the entries'
        // timestamps.
        sendJson(exchange, 200, new ConsoleResponse(lineInfos, System.currentTimeMillis()));
    }

    private void handleKick(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        if (!requireAdmin(exchange)) return;

        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            String targetUuid = json.has("uuid") ? json.get("uuid").getAsString() : null;
            String reason = json.has("reason") ? json.get("reason").getAsString() : "Kicked by admin";

            if (targetUuid == null) {
                sendJson(exchange, 400, new ErrorResponse("missing_uuid"));
                return;
            }

            // parseUuid runs on the HTTP thread, so a malformed uuid throws here and the reply is
            // 500.
            UUID targetId = parseUuid(targetUuid);
            // The reply does not wait for this task: success true is sent even when no online
            // player matches targetId.
            server.execute(() -> {
                ServerPlayer target = server.m_6846_().m_11259_(targetId);
                if (target != null) {
                    target.f_8906_.m_9942_(text(reason));
                }
            });
            sendJson(exchange, 200, new SuccessResponse(true));
        } catch (Exception e) {
            Constants.LOG.error("Failed to kick player", e);
            sendJson(exchange, 500, new ErrorResponse("internal_error"));
        }
    }

    private void handleBan(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        if (!requireAdmin(exchange)) return;

        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            String targetUuid = json.has("uuid") ? json.get("uuid").getAsString() : null;
            String reason = json.has("reason") ? json.get("reason").getAsString() : "Banned by admin";

            if (targetUuid == null) {
                sendJson(exchange, 400, new ErrorResponse("missing_uuid"));
                return;
            }

            // The future is completed right after the profile lookup and before the ban is
            // written, so the reply says only whether the player was found.
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            server.execute(() -> {
                GameProfile profile = resolveProfile(targetUuid);
                future.complete(profile != null);
                if (profile == null) return;

                UserBanListEntry banEntry = new UserBanListEntry(profile, null, "NLauncher", null, reason);
                server.m_6846_().m_11295_().m_11381_(banEntry);

                // Looked up by profile.getId(), so a player resolved from the cache is
                // disconnected only if currently online.
                ServerPlayer target = server.m_6846_().m_11259_(profile.getId());
                if (target != null) {
                    target.f_8906_.m_9942_(text("Banned: " + reason));
                }
            });
            sendJson(exchange, 200, new SuccessResponse(future.get(5, TimeUnit.SECONDS)));
        } catch (Exception e) {
            Constants.LOG.error("Failed to ban player", e);
            sendJson(exchange, 500, new ErrorResponse("internal_error"));
        }
    }

    private void handleOp(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        if (!requireAdmin(exchange)) return;

        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            String targetUuid = json.has("uuid") ? json.get("uuid").getAsString() : null;
            // An absent op field means false, so a body with only uuid takes the else branch
            // below.
            boolean op = json.has("op") && json.get("op").getAsBoolean();

            if (targetUuid == null) {
                sendJson(exchange, 400, new ErrorResponse("missing_uuid"));
                return;
            }

            CompletableFuture<Boolean> future = new CompletableFuture<>();
            server.execute(() -> {
                GameProfile profile = resolveProfile(targetUuid);
                // Completed before the change is applied, as in handleBan; the reply reports only
                // whether the profile resolved.
                future.complete(profile != null);
                if (profile == null) return;
                
                if (op) {
                    server.m_6846_().m_5749_(profile);
                } else {
                    server.m_6846_().m_5750_(profile);
                }
            });
            sendJson(exchange, 200, new SuccessResponse(future.get(5, TimeUnit.SECONDS)));
        } catch (Exception e) {
            Constants.LOG.error("Failed to change op status", e);
            sendJson(exchange, 500, new ErrorResponse("internal_error"));
        }
    }

    private void handleWhitelist(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        if (!requireAdmin(exchange)) return;

        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            String targetUuid = json.has("uuid") ? json.get("uuid").getAsString() : null;
            // An absent add field means false, so a body with only uuid takes the removal branch.
            boolean add = json.has("add") && json.get("add").getAsBoolean();

            if (targetUuid == null) {
                sendJson(exchange, 400, new ErrorResponse("missing_uuid"));
                return;
            }

            CompletableFuture<Boolean> future = new CompletableFuture<>();
            server.execute(() -> {
                GameProfile profile = resolveProfile(targetUuid);
                future.complete(profile != null);
                if (profile == null) return;
                
                if (add) {
                    server.m_6846_().m_11305_().m_11381_(new UserWhiteListEntry(profile));
                } else {
                    server.m_6846_().m_11305_().m_11393_(profile);
                }
            });
            sendJson(exchange, 200, new SuccessResponse(future.get(5, TimeUnit.SECONDS)));
        } catch (Exception e) {
            Constants.LOG.error("Failed to update whitelist", e);
            sendJson(exchange, 500, new ErrorResponse("internal_error"));
        }
    }

    /**
     * The profile is resolved from the UUID header first, then by the name header if that fails. A
     * resolved profile for which m_11303_ is true gets its ops.json level, found under the
     * profile's name, or 4 when the file gives none. Otherwise the name header alone can still
     * yield a level from ops.json. For example, an unknown UUID with name Steve listed at level 2
     * returns 2, which requireAdmin rejects.
     */
    private int getOpLevel(HttpExchange exchange) {
        String uuid = exchange.getRequestHeaders().getFirst("X-Player-UUID");
        // Without a UUID header the result is 0 at once, and the name header is not consulted.
        if (uuid == null) {
            return 0;
        }

        String playerName = exchange.getRequestHeaders().getFirst("X-Player-Name");
        GameProfile profile = resolveProfile(uuid);
        if (profile == null && playerName != null) {
            profile = resolveProfileByName(playerName);
        }

        if (profile != null) {
            boolean op = server.m_6846_().m_11303_(profile);
            if (op) {
                int level = getOpLevelFromFile(profile.getName());
                // getOpLevelFromFile returns 0 for a missing name or an unreadable file, so 4 is
                // used then.
                return level > 0 ? level : 4;
            }
        }

        if (playerName != null) {
            int level = getOpLevelFromFile(playerName);
            if (level > 0) return level;
        }

        // Logged for every level-0 result that had a UUID header, including checks from
        // handleAuth.
        Constants.LOG.warn("[AdminAuth] Admin check failed for UUID={}, Name={}", uuid, playerName);
        return 0;
    }

    /**
     * Sends the 403 itself, so callers must stop on false and write no other response.
     */
    private boolean requireAdmin(HttpExchange exchange) throws IOException {
        if (getOpLevel(exchange) < 3) {
            sendJson(exchange, 403, new ErrorResponse("not_authorized"));
            return false;
        }
        return true;
    }

    /**
     * Online players are checked first, then the profile cache. Any exception, including one from
     * parseUuid on a malformed string, gives null, which callers treat as not found.
     */
    private GameProfile resolveProfile(String uuidStr) {
        try {
            UUID uuid = parseUuid(uuidStr);
            ServerPlayer online = server.m_6846_().m_11259_(uuid);
            if (online != null) {
                return online.m_36316_();
            }

            GameProfileCache cache = server.m_129927_();
            if (cache == null) {
                return null;
            }
            return cache.m_11002_(uuid).orElse(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Online names match case-insensitively, while the cache lookup gets the name exactly as
     * passed.
     */
    private GameProfile resolveProfileByName(String name) {
        try {
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                if (name.equalsIgnoreCase(p.m_36316_().getName())) {
                    return p.m_36316_();
                }
            }
            GameProfileCache cache = server.m_129927_();
            if (cache != null) {
                return cache.m_10996_(name).orElse(null);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Accepts dashed or undashed forms: after dashes are removed and the text is lowercased, 32
     * characters are re-dashed as 8-4-4-4-12, so 0123456789abcdef0123456789abcdef becomes
     * 01234567-89ab-cdef-0123-456789abcdef. Other lengths go to UUID.fromString unchanged, and
     * invalid input throws IllegalArgumentException.
     */
    static UUID parseUuid(String uuid) {
        String clean = uuid.replace("-", "").toLowerCase();
        if (clean.length() == 32) {
            return UUID.fromString(
                    clean.substring(0, 8) + "-" +
                    clean.substring(8, 12) + "-" +
                    clean.substring(12, 16) + "-" +
                    clean.substring(16, 20) + "-" +
                    clean.substring(20));
        }
        return UUID.fromString(uuid);
    }

    private static Component text(String s) {
        return Component.m_237113_(s);
    }

    /**
     * Reads ops.json from the process working directory on every call, without caching. The first
     * entry whose name matches case-insensitively wins, and a missing level counts as 4. A missing
     * file, a parse error or no match all give 0.
     */
    private int getOpLevelFromFile(String playerName) {
        try {
            File opsFile = new File("ops.json");
            if (!opsFile.exists()) return 0;
            
            String content = new String(Files.readAllBytes(opsFile.toPath()), StandardCharsets.UTF_8);
            JsonArray arr = JsonParser.parseString(content).getAsJsonArray();
            for (JsonElement element : arr) {
                JsonObject entry = element.getAsJsonObject();
                if (entry.has("name") && playerName.equalsIgnoreCase(entry.get("name").getAsString())) {
                    return entry.has("level") ? entry.get("level").getAsInt() : 4;
                }
            }
            return 0;
        } catch (Exception e) {
            Constants.LOG.error("[AdminAuth] Failed to read ops.json for level check", e);
            return 0;
        }
    }

    private void sendJson(HttpExchange exchange, int statusCode, Object obj) throws IOException {
        byte[] bytes = GSON.toJson(obj).getBytes(StandardCharsets.UTF_8);
        // Headers must be set before sendResponseHeaders, which sends the exact byte length as
        // Content-Length. Closing the stream completes the response, so sendJson can be called
        // only once per exchange.
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(statusCode, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    // Response classes
    private static class ErrorResponse {
        final String error;
        ErrorResponse(String error) { this.error = error; }
    }

    private static class SuccessResponse {
        final boolean success;
        SuccessResponse(boolean success) { this.success = success; }
    }

    private static class AuthResponse {
        /**
         * Uses the same threshold of 3 as requireAdmin.
         */
        final boolean isAdmin;
        final int opLevel;
        AuthResponse(boolean isAdmin, int opLevel) { this.isAdmin = isAdmin; this.opLevel = opLevel; }
    }

    private static class CommandResponse {
        final boolean success;
        final String output;
        CommandResponse(boolean success, String output) { this.success = success; this.output = output; }
    }

    private static class PlayersResponse {
        final List<PlayerInfo> players;
        PlayersResponse(List<PlayerInfo> players) { this.players = players; }
    }

    private static class PlayerInfo {
        String name;
        String uuid;
        boolean isOp;
        double health;
        PositionInfo position;
    }

    private static class PositionInfo {
        double x, y, z;
        String dimension;
    }

    private static class ConsoleResponse {
        final List<ConsoleLineInfo> lines;
        final long serverTime;
        ConsoleResponse(List<ConsoleLineInfo> lines, long serverTime) { this.lines = lines; this.serverTime = serverTime; }
    }

    private static class ConsoleLineInfo {
        final long timestamp;
        final String level;
        final String message;
        ConsoleLineInfo(long timestamp, String level, String message) { this.timestamp = timestamp; this.level = level; this.message = message; }
    }
}
