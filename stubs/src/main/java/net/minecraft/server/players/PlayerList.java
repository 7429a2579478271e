// Stand-in for the host API (Minecraft 1.21.1 / NeoForge 21.1), written from this project's callers.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Keeps joined players in a list, and placeNewPlayer builds the ServerPlayer itself from the
 * connection, unlike the game, which is handed a prepared player.
 */
public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public List<ServerPlayer> getPlayers() { return players; }

    /** The configured connection enters play: the client is told, then PlayerLoggedInEvent. */
    public void placeNewPlayer(Connection connection, GameProfile profile) {
        ServerPlayer player = new ServerPlayer(new ServerGamePacketListenerImpl(connection));
        connection.setListener(player.connection);
        players.add(player);
        connection.send("joined", b -> {});
        System.out.println(profile.getName() + " entrou no jogo.");
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void remove(Connection connection) { players.removeIf(p -> p.connection.getConnection() == connection); }
}
