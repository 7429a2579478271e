// Stand-in for the host API (Minecraft 1.21.1 / NeoForge 21.1), written from this project's callers.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import java.util.Queue;
import java.util.Set;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.server.MinecraftServer;

/** Runs the registered configuration tasks one by one; when none is left the player joins. */
public class ServerConfigurationPacketListenerImpl implements ServerConfigurationPacketListener {
    /** Public through the mod's access transformer. */
    public final GameProfile gameProfile;
    private final MinecraftServer server;
    private final Connection connection;
    private final Set<String> channels;
    private Queue<ConfigurationTask> tasks;

    public ServerConfigurationPacketListenerImpl(MinecraftServer server, Connection connection, GameProfile gameProfile, Set<String> channels) {
        this.server = server;
        this.connection = connection;
        this.gameProfile = gameProfile;
        this.channels = channels;
    }

    @Override
    public Connection getConnection() { return connection; }

    /** Whether the client offered this payload channel in its hello. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return channels.contains(type.id().toString()); }

    public void send(CustomPacketPayload payload) { connection.send(payload); }

    @Override
    public void disconnect(Component reason) { connection.disconnect(reason); }

    public void startConfiguration(Queue<ConfigurationTask> tasks) {
        this.tasks = tasks;
        finishCurrentTask(null);
    }

    /** Starts the next task, or lets the player join; nothing once the connection is closed. */
    public void finishCurrentTask(ConfigurationTask.Type type) {
        if (!connection.isConnected()) return;
        ConfigurationTask next = tasks.poll();
        if (next == null) {
            server.getPlayerList().placeNewPlayer(connection, gameProfile);
        } else {
            next.start(this::send);
        }
    }
}
