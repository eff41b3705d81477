package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

/** Stand-in for the Minecraft server's white list entry. */
public class UserWhiteListEntry extends StoredUserEntry {

    public UserWhiteListEntry(GameProfile profile) {
        super(profile);
    }
}
