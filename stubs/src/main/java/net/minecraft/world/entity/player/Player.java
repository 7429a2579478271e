// Stand-in for the host API (Minecraft 1.21.1 / NeoForge 21.1), written from this project's callers.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

public abstract class Player {
    private final GameProfile profile;

    protected Player(GameProfile profile) { this.profile = profile; }

    public GameProfile getGameProfile() { return profile; }
}
