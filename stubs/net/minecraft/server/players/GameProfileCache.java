package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the Minecraft server's profile cache: each player who has joined, by UUID and by name. */
public class GameProfileCache {

    /**
     * Memory only; the game also keeps usercache.json.
     */
    private final Map<UUID, GameProfile> profiles = new ConcurrentHashMap<>();

    public void add(GameProfile profile) {
        profiles.put(profile.getId(), profile);
    }

    public Optional<GameProfile> m_11002_(UUID id) {
        return Optional.ofNullable(profiles.get(id));
    }

    public Optional<GameProfile> m_10996_(String name) {
        return profiles.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst();
    }
}
