// Stand-in for the host API (Minecraft 1.21.1 / NeoForge 21.1), written from this project's callers.
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;

public interface ServerConfigurationPacketListener extends PacketListener {
    Connection getConnection();

    void disconnect(Component reason);
}
