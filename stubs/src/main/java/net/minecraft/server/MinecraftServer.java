// Stand-in for the host API (Minecraft 1.21.1 / NeoForge 21.1), written from this project's callers.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;

/** A dedicated server: one server thread, a loopback listener, the mod's events and commands. */
public class MinecraftServer implements Executor {
    /**
     * The game's server runs a 20-tick loop on its thread; this one only runs submitted tasks.
     */
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> new Thread(r, "Server thread"));
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final PlayerList players = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final IEventBus modBus;
    private Channel listener;

    public MinecraftServer(IEventBus modBus) { this.modBus = modBus; }

    @Override
    public void execute(Runnable task) { thread.execute(task); }

    public PlayerList getPlayerList() { return players; }

    /** Starts the mods' server side, then listens on loopback; returns the port bound. */
    public int start(int port) throws Exception {
        thread.submit(() -> {
            NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
        }).get();
        // The game's server binds the configured address or all interfaces; this stub binds
        // loopback only.
        listener = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<>() {
                    @Override
                    protected void initChannel(Channel channel) { new Connection(MinecraftServer.this, MinecraftServer.this::hello, (c, reason) -> players.remove(c)).init(channel); }
                }).bind(InetAddress.getLoopbackAddress(), port).sync().channel();
        int bound = ((InetSocketAddress) listener.localAddress()).getPort();
        System.out.println("Servidor aberto na porta " + bound + ".");
        return bound;
    }

    /** Runs one command line on the server thread; errors go to the source. */
    public void command(CommandSourceStack source, String line) {
        execute(() -> {
            try {
                commands.execute(line, source);
            } catch (CommandSyntaxException e) {
                source.sendFailure(Component.literal(e.getMessage()));
            }
        });
    }

    public void stop() throws Exception {
        thread.submit(() -> NeoForge.EVENT_BUS.post(new ServerStoppingEvent())).get();
        listener.close().sync();
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).sync();
        thread.shutdown();
    }

    /** A client's first frame: its profile and the payload channels it offers. */
    private void hello(Connection connection, FriendlyByteBuf buf) {
        // The game logs a player in through handshake and login packets; here one hello frame
        // gives the profile and channels.
        GameProfile profile = new GameProfile(buf.readUUID(), buf.readUtf(16));
        Set<String> channels = new HashSet<>();
        for (int i = buf.readVarInt(); i > 0; i--) channels.add(buf.readUtf(256));
        ServerConfigurationPacketListenerImpl configuration = new ServerConfigurationPacketListenerImpl(this, connection, profile, channels);
        connection.setListener(configuration);
        Queue<ConfigurationTask> tasks = new ArrayDeque<>();
        modBus.post(new RegisterConfigurationTasksEvent(configuration, tasks::add));
        configuration.startConfiguration(tasks);
    }
}
