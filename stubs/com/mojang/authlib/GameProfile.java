package com.mojang.authlib;

import java.util.UUID;

/** Stand-in for the host's authlib profile: a player's UUID and name. */
public record GameProfile(UUID id, String name) {

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
