// Stand-in for the host API (Minecraft 1.21.1 / NeoForge 21.1), written from this project's callers.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public interface ConfigurationTask {
    Type type();

    void start(Consumer<CustomPacketPayload> sender);

    record Type(ResourceLocation id) {}
}
