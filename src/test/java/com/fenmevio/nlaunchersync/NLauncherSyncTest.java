/*
 * Runs the mod end to end over HTTP. start writes a server folder with mods, configs, client
 * content and an ops list, starts the server through Main on a free port and joins Alice and Bob,
 * and the ordered tests then call its routes with java.net.http. All tests share the static
 * folder, server and port, and later tests rely on earlier state, such as the bans cleared at the
 * end of test 4, the reload in test 5 and the stop in test 8, so the Order values must be kept.
 * request sends the X-Player-UUID header when given a UUID, and assertEntries checks each manifest
 * entry's name, size and SHA-256 against the file on disk.
 */
package com.fenmevio.nlaunchersync;

import com.fenmevio.nlaunchersync.config.SyncConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Runs the mod in the stand-in server, started, joined and stopped through the stand-in start. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NLauncherSyncTest {

    @TempDir
    static Path dir;
    static Main main;
    static int port;
    /**
     * These are derived exactly as Main derives a joining player's UUID, so the ops.json entry
     * written in start matches Alice's joined profile.
     */
    static final String ALICE = offlineUuid("Alice");
    static final String BOB = offlineUuid("Bob");
    static final HttpClient HTTP = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws IOException {
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the mod
        // can bind that port from its config.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // b.jar is excluded by the config written below, so only a.jar should be listed.
        write("mods/a.jar", "jar a");
        write("mods/b.jar", "jar b");
        write("config/synced.toml", "x = 1");
        write("config/folder/sub/x.cfg", "y");
        write("ClientContent/textures/t.png", "png");
        // Alice is the only op, at level 4, which makes her the admin in the admin tests and Bob
        // not.
        write("ops.json", "[{\"uuid\":\"" + ALICE + "\",\"name\":\"Alice\",\"level\":4}]");
        writeConfig("Test SMP");
        // Main loads the mod and posts the server-started event; from here on the tests reach the
        // mod only over HTTP and through console lines.
        main = new Main(dir.toFile());
        main.handle("join Alice");
        main.handle("join Bob");
    }

    @Test
    @Order(1)
    void infoDescribesTheServer() throws Exception {
        // /info needs no UUID header; configCount 2 is synced.toml plus the one file under
        // config/folder, with config/missing.toml skipped.
        JsonObject info = json(request("GET", "/info", null, null));
        assertEquals("Test SMP", info.get("serverName").getAsString());
        assertEquals("1.20.1", info.get("minecraftVersion").getAsString());
        assertEquals("forge", info.get("modLoader").getAsString());
        assertEquals("47.2.0", info.get("modLoaderVersion").getAsString());
        assertEquals(1, info.get("modCount").getAsInt());
        assertEquals(2, info.get("configCount").getAsInt());
        assertEquals(1, info.get("clientContentCount").getAsInt());
    }

    @Test
    @Order(2)
    void manifestListsFilesForAuthorizedPlayers() throws Exception {
        // With no header, or with a header that is not a UUID, the manifest is refused with 403.
        assertEquals(403, request("GET", "/manifest", null, null).statusCode());
        assertEquals(403, request("GET", "/manifest", "not-a-uuid", null).statusCode());
        // Alice's UUID is sent without dashes here, so the 32-hex form is accepted too.
        HttpResponse<byte[]> response = request("GET", "/manifest", ALICE.replace("-", ""), null);
        assertEquals(200, response.statusCode());
        JsonObject manifest = json(response);
        assertEntries(manifest.getAsJsonArray("mods"), "fileName", "a.jar", "mods/a.jar");
        // Configs keep server-relative paths and come sorted, so config/folder/sub/x.cfg precedes
        // config/synced.toml; each name is followed by the file whose bytes it must match.
        assertEntries(manifest.getAsJsonArray("configs"), "path",
                "config/folder/sub/x.cfg", "config/folder/sub/x.cfg", "config/synced.toml", "config/synced.toml");
        assertEntries(manifest.getAsJsonArray("clientContent"), "path", "textures/t.png", "ClientContent/textures/t.png");
    }

    @Test
    @Order(3)
    void downloadsServeListedFilesOnly() throws Exception {
        assertDownload("/download/mods/a.jar", "mods/a.jar");
        // The config path travels as a single URL segment with its slash encoded as %2F.
        assertDownload("/download/configs/config%2Fsynced.toml", "config/synced.toml");
        assertDownload("/download/clientcontent/textures/t.png", "ClientContent/textures/t.png");
        // b.jar exists on disk but is not in the manifest, so it is not served.
        assertEquals(404, request("GET", "/download/mods/b.jar", ALICE, null).statusCode());
        // A path climbing out of the config folder with .. is rejected with 400.
        assertEquals(400, request("GET", "/download/configs/config%2F..%2Fops.json", ALICE, null).statusCode());
    }

    @Test
    @Order(4)
    void whitelistOrBansDecideWhoPasses() throws Exception {
        // Carol is random and never joined, so only the list files decide her access.
        String carol = UUID.randomUUID().toString();
        write("server.properties", "white-list=true\n");
        write("whitelist.json", "[{\"uuid\":\"" + carol + "\",\"name\":\"Carol\"}]");
        write("banned-players.json", "[{\"uuid\":\"" + carol + "\",\"name\":\"Carol\"}]");
        // With white-list=true, being whitelisted lets Carol in despite her ban, while Alice, not
        // whitelisted, is refused even though she is an op.
        assertEquals(200, request("GET", "/manifest", carol, null).statusCode());
        assertEquals(403, request("GET", "/manifest", ALICE, null).statusCode());
        // With the whitelist off, the ban list decides: Carol is refused and Alice passes.
        write("server.properties", "white-list=false\n");
        assertEquals(403, request("GET", "/manifest", carol, null).statusCode());
        assertEquals(200, request("GET", "/manifest", ALICE, null).statusCode());
        // Empties the bans so the admin test starts with no banned players; server.properties
        // stays at white-list=false.
        write("banned-players.json", "[]");
    }

    @Test
    @Order(5)
    void nlsyncCommandsReloadAndReport() throws Exception {
        write("mods/c.jar", "jar c");
        writeConfig("Renamed SMP");
        main.handle("nlsync reload");
        JsonObject info = json(request("GET", "/info", null, null));
        // modCount 2 is a.jar plus the new c.jar, and the new name shows the config file was read
        // again.
        assertEquals(2, info.get("modCount").getAsInt());
        assertEquals("Renamed SMP", info.get("serverName").getAsString());

        // serverTime marks a point in the console buffer; the short sleep puts the status line
        // after it, so since returns that single line.
        long since = json(request("GET", "/admin/console/recent", ALICE, null)).get("serverTime").getAsLong();
        Thread.sleep(5);
        main.handle("nlsync status");
        JsonArray lines = json(request("GET", "/admin/console/recent?since=" + since, ALICE, null)).getAsJsonArray("lines");
        assertEquals(1, lines.size());
        String status = lines.get(0).getAsJsonObject().get("message").getAsString();
        for (String part : new String[] {"Port: \u00a7e" + port, "Mods: \u00a7e2", "Configs: \u00a7e2", "Policy: \u00a7eopen", "Server: \u00a7eRenamed SMP"}) {
            assertTrue(status.contains(part), status);
        }
        // A source at permission level 1 gets 0, so nlsync status needs a higher level; a refused
        // command comes back as 0 from Commands.
        assertEquals(0, main.server.m_129892_().m_230957_(new CommandSourceStack(1), "nlsync status"));
    }

    @Test
    @Order(6)
    void configLoadFallsBackToDefaultsAndReadsValues(@TempDir Path other) throws IOException {
        Path file = other.resolve("config/nlauncher-sync.json");
        // A missing file gives the defaults and writes them out, port 25580 and the name "My
        // Minecraft Server".
        assertEquals(25580, SyncConfig.load(other).server.port);
        assertTrue(Files.readString(file).contains("\"My Minecraft Server\""));
        // An empty file also falls back to defaults and is rewritten, hence its size is then above
        // 0.
        Files.writeString(file, "");
        assertEquals("open", SyncConfig.load(other).clientMods.policy);
        assertTrue(Files.size(file) > 0);
        Files.writeString(file, "{\"server\":{\"name\":\"N\",\"port\":1234},\"sync\":{\"excludeMods\":[\"x.jar\"]}}");
        SyncConfig config = SyncConfig.load(other);
        assertEquals(1234, config.server.port);
        assertEquals("N", config.server.name);
        assertEquals("x.jar", config.sync.excludeMods.get(0));
        // Malformed JSON with a trailing comma gives defaults, but the file keeps its text
        // unchanged.
        Files.writeString(file, "{\"server\":{\"port\":1234},}");
        assertEquals(25580, SyncConfig.load(other).server.port);
        assertEquals("{\"server\":{\"port\":1234},}", Files.readString(file));
    }

    @Test
    @Order(7)
    void adminRoutesManageServerAndPlayers() throws Exception {
        // isAdmin follows ops.json: Alice is listed there and Bob is not.
        assertTrue(json(request("GET", "/admin/auth", ALICE, null)).get("isAdmin").getAsBoolean());
        assertFalse(json(request("GET", "/admin/auth", BOB, null)).get("isAdmin").getAsBoolean());
        // Alice comes first because she joined first; ServerPlayer reports the overworld at y 64.
        JsonObject alice = players().get(0).getAsJsonObject();
        assertEquals(ALICE, alice.get("uuid").getAsString());
        assertEquals("minecraft:overworld", alice.getAsJsonObject("position").get("dimension").getAsString());
        assertEquals(64.0, alice.getAsJsonObject("position").get("y").getAsDouble());

        // A leading slash is accepted, an unknown command reports success false, and a body
        // without a command field is a 400.
        assertTrue(json(request("POST", "/admin/command", ALICE, "{\"command\":\"/nlsync status\"}")).get("success").getAsBoolean());
        assertFalse(json(request("POST", "/admin/command", ALICE, "{\"command\":\"nope\"}")).get("success").getAsBoolean());
        assertEquals(400, request("POST", "/admin/command", ALICE, "{}").statusCode());

        JsonArray lines = json(request("GET", "/admin/console/recent?limit=3", ALICE, null)).getAsJsonArray("lines");
        assertEquals(3, lines.size());
        assertEquals("NLauncher Sync HTTP server started on port " + port, lines.get(0).getAsJsonObject().get("message").getAsString());

        String bob = "{\"uuid\":\"" + BOB + "\"";
        // Kicking disconnects Bob through his connection, which takes him off the player list and
        // leaves only Alice.
        request("POST", "/admin/kick", ALICE, bob + "}");
        assertEquals(1, players().size());
        request("POST", "/admin/ban", ALICE, bob + ",\"reason\":\"grief\"}");
        // The result is unused; the call only makes sure the queued ban has run before the file is
        // read.
        players();
        assertTrue(Files.readString(dir.resolve("banned-players.json")).contains(BOB));
        // The ban refuses Bob the manifest although he is no longer online.
        assertEquals(403, request("GET", "/manifest", BOB, null).statusCode());

        request("POST", "/admin/op", ALICE, bob + ",\"op\":true}");
        assertTrue(json(request("GET", "/admin/auth", BOB, null)).get("isAdmin").getAsBoolean());
        request("POST", "/admin/op", ALICE, bob + ",\"op\":false}");
        assertFalse(json(request("GET", "/admin/auth", BOB, null)).get("isAdmin").getAsBoolean());
        request("POST", "/admin/whitelist", ALICE, bob + ",\"add\":true}");
        players();
        assertTrue(Files.readString(dir.resolve("whitelist.json")).contains(BOB));
        request("POST", "/admin/whitelist", ALICE, bob + ",\"add\":false}");
        players();
        assertFalse(Files.readString(dir.resolve("whitelist.json")).contains(BOB));

        // Bob lost op above, so the admin routes refuse him; the players route takes only GET,
        // hence 405 for POST.
        assertEquals(403, request("POST", "/admin/kick", BOB, bob + "}").statusCode());
        assertEquals(405, request("POST", "/admin/players", ALICE, null).statusCode());
    }

    @Test
    @Order(8)
    void stoppingTheServerClosesThePort() {
        // handle returns false for stop after posting the stopping event, and the closed port then
        // fails the connection.
        assertFalse(main.handle("stop"));
        assertThrows(IOException.class, () -> request("GET", "/info", null, null));
    }

    /** Lists online players; it runs on the server thread, so admin tasks queued before it are done. */
    private static JsonArray players() throws Exception {
        return json(request("GET", "/admin/players", ALICE, null)).getAsJsonArray("players");
    }

    /**
     * namesAndFiles alternates an expected entry name and the server-relative file on disk, so
     * four strings check two entries in list order.
     */
    private static void assertEntries(JsonArray entries, String key, String... namesAndFiles) throws Exception {
        assertEquals(namesAndFiles.length / 2, entries.size());
        for (int i = 0; i < entries.size(); i++) {
            JsonObject entry = entries.get(i).getAsJsonObject();
            byte[] data = Files.readAllBytes(dir.resolve(namesAndFiles[2 * i + 1]));
            assertEquals(namesAndFiles[2 * i], entry.get(key).getAsString());
            assertEquals(data.length, entry.get("fileSize").getAsLong());
            assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)), entry.get("sha256").getAsString());
        }
    }

    private static void assertDownload(String route, String file) throws Exception {
        HttpResponse<byte[]> response = request("GET", route, ALICE, null);
        assertEquals(200, response.statusCode());
        assertArrayEquals(Files.readAllBytes(dir.resolve(file)), response.body());
    }

    /**
     * A null uuid sends no X-Player-UUID header and a null body sends an empty request.
     */
    private static HttpResponse<byte[]> request(String method, String path, String uuid, String body) throws IOException, InterruptedException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (uuid != null) {
            builder.header("X-Player-UUID", uuid);
        }
        return HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static JsonObject json(HttpResponse<byte[]> response) {
        return JsonParser.parseString(new String(response.body(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void writeConfig(String name) throws IOException {
        // config/missing.toml covers the skip of a missing config path, and b.jar covers mod
        // exclusion.
        write("config/nlauncher-sync.json", "{\"server\":{\"name\":\"" + name + "\",\"port\":" + port + "},"
                + "\"sync\":{\"configs\":[\"config/synced.toml\",\"config/folder\",\"config/missing.toml\"],\"excludeMods\":[\"b.jar\"]}}");
    }

    private static void write(String path, String content) throws IOException {
        // Parent folders are created first so nested paths like config/folder/sub/x.cfg can be
        // written.
        Files.createDirectories(dir.resolve(path).getParent());
        Files.writeString(dir.resolve(path), content);
    }

    private static String offlineUuid(String name) {
        // Offline-mode Minecraft uses the same rule: a name-based UUID of "OfflinePlayer:"
        // followed by the name.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
