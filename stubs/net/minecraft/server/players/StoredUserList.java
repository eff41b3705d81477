package net.minecraft.server.players;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

/**
 * Stand-in for the Minecraft server's op, ban and white lists: a JSON array of entries that is
 * loaded from its file and saved back on each change.
 */
public class StoredUserList {

    private final Path file;
    private final JsonArray entries;

    public StoredUserList(Path file) {
        this.file = file;
        try {
            // This list reads its file on construction, whereas the game's list reads it only in
            // load.
            entries = Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonArray() : new JsonArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized boolean contains(UUID id) {
        return find(id) != null;
    }

    public synchronized void m_11381_(StoredUserEntry entry) {
        entries.remove(find(UUID.fromString(entry.json.get("uuid").getAsString())));
        entries.add(entry.json);
        save();
    }

    public synchronized void m_11393_(GameProfile profile) {
        entries.remove(find(profile.getId()));
        save();
    }

    private JsonElement find(UUID id) {
        for (JsonElement entry : entries) {
            if (id.toString().equalsIgnoreCase(entry.getAsJsonObject().get("uuid").getAsString())) {
                return entry;
            }
        }
        return null;
    }

    private void save() {
        try {
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(entries));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
