package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Stand-in for the Minecraft server's player list, with the op, ban and white lists of the server folder. */
public class PlayerList {

    private static final Logger LOG = LogManager.getLogger("Server");
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final StoredUserList ops;
    private final StoredUserList bans;
    private final StoredUserList whiteList;

    public PlayerList(Path serverDir) {
        ops = new StoredUserList(serverDir.resolve("ops.json"));
        bans = new StoredUserList(serverDir.resolve("banned-players.json"));
        whiteList = new StoredUserList(serverDir.resolve("whitelist.json"));
    }

    public void join(ServerPlayer player) {
        players.add(player);
        LOG.info("{} joined the game", player.m_36316_().getName());
    }

    public void leave(ServerPlayer player, String reason) {
        players.remove(player);
        LOG.info("{} lost connection: {}", player.m_36316_().getName(), reason);
    }

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    public ServerPlayer m_11259_(UUID id) {
        return players.stream().filter(p -> p.m_36316_().getId().equals(id)).findFirst().orElse(null);
    }

    public boolean m_11303_(GameProfile profile) {
        return ops.contains(profile.getId());
    }

    public void m_5749_(GameProfile profile) {
        StoredUserEntry entry = new StoredUserEntry(profile);
        // The op level is fixed at 4 here, while the game uses the operator permission level set
        // for the server.
        entry.json.addProperty("level", 4);
        entry.json.addProperty("bypassesPlayerLimit", false);
        ops.m_11381_(entry);
    }

    public void m_5750_(GameProfile profile) {
        ops.m_11393_(profile);
    }

    public StoredUserList m_11295_() {
        return bans;
    }

    public StoredUserList m_11305_() {
        return whiteList;
    }
}
