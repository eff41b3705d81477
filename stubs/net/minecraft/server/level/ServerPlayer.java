package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.players.PlayerList;

/** Stand-in for the Minecraft server's player: its profile, health 20 and the overworld spawn point. */
public class ServerPlayer {

    private final GameProfile profile;
    public final Connection f_8906_;

    public ServerPlayer(PlayerList playerList, GameProfile profile) {
        this.profile = profile;
        this.f_8906_ = new Connection(playerList);
    }

    public GameProfile m_36316_() {
        return profile;
    }

    public String m_20149_() {
        return profile.getId().toString();
    }

    /**
     * Fixed here; a real player reports its live health and position.
     */
    public float m_21223_() {
        return 20.0F;
    }

    public double m_20185_() {
        return 0.5;
    }

    public double m_20186_() {
        return 64.0;
    }

    public double m_20189_() {
        return 0.5;
    }

    public Level m_9236_() {
        return new Level("minecraft:overworld");
    }

    /** The player's level, its key and the key's id folded into one. */
    public record Level(String id) {
        public Level m_46472_() {
            return this;
        }

        public String m_135782_() {
            return id;
        }
    }

    /** The player's connection: disconnecting takes the player off the list. */
    public class Connection {
        private final PlayerList playerList;

        Connection(PlayerList playerList) {
            this.playerList = playerList;
        }

        public void m_9942_(Component reason) {
            playerList.leave(ServerPlayer.this, reason.toString());
        }
    }
}
