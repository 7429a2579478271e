// Stand-in for the host API (Minecraft 1.21.1 / NeoForge 21.1), written from this project's callers.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;

/** The play-phase listener of a player who joined. */
public class ServerGamePacketListenerImpl implements PacketListener {
    private final Connection connection;

    public ServerGamePacketListenerImpl(Connection connection) { this.connection = connection; }

    public Connection getConnection() { return connection; }

    public void disconnect(Component reason) { connection.disconnect(reason); }
}
