package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Stand-in for the Minecraft server's ban entry; no creation date means now, no expiry means forever. */
public class UserBanListEntry extends StoredUserEntry {

    public UserBanListEntry(GameProfile profile, Date created, String source, Date expires, String reason) {
        super(profile);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        json.addProperty("created", format.format(created == null ? new Date() : created));
        json.addProperty("source", source);
        json.addProperty("expires", expires == null ? "forever" : format.format(expires));
        json.addProperty("reason", reason);
    }
}
