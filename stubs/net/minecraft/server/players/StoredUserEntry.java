package net.minecraft.server.players;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

/** Stand-in for the Minecraft server's user list entry: its JSON form, keyed by the dashed UUID. */
public class StoredUserEntry {

    final JsonObject json = new JsonObject();

    public StoredUserEntry(GameProfile profile) {
        json.addProperty("uuid", profile.getId().toString());
        json.addProperty("name", profile.getName());
    }
}
