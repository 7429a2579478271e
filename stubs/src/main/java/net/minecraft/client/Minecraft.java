// Stand-in for the host API (Minecraft 1.21.1 / NeoForge 21.1), written from this project's callers.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client: one client thread runs tasks and console input and ticks the open screen every
 * 50 ms; screens are drawn as text to the output.
 */
public class Minecraft implements Executor {
    private static volatile Minecraft instance;
    public final Font font = new Font();
    public volatile Screen screen;
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Render thread"));
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final GameProfile profile;
    private final Set<String> channels;
    private final String server;
    private final Consumer<String> output;
    private final CommandSourceStack source;
    private Connection connection;

    /** channels: the payload channels this client offers; server: HOST:PORT. */
    public Minecraft(String name, Set<String> channels, String server, Consumer<String> output) {
        this.profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        this.channels = channels;
        this.server = server;
        this.output = output;
        this.source = new CommandSourceStack(name, 0, output);
        instance = this;
        // NeoForge posts this event when the server's command tree arrives; this stub posts it
        // once, at construction.
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands));
        thread.scheduleAtFixedRate(() -> {
            if (screen != null) screen.tick();
        }, 50, 50, TimeUnit.MILLISECONDS);
    }

    public static Minecraft getInstance() { return instance; }

    @Override
    public void execute(Runnable task) { thread.execute(task); }

    public void setScreen(Screen next) {
        // Here a null screen stays null; the game opens the title screen instead when no world is
        // loaded.
        screen = next;
        if (next != null) {
            // The game passes the window's GUI-scaled size; this stub always uses 427 by 240.
            next.init(this, 427, 240);
            draw();
        }
    }

    /** Leaves the current server, connects and says hello: UUID, name and the payload channels offered. */
    public void connect() {
        if (connection != null) connection.disconnect(Component.literal("Saiu do servidor."));
        Connection next = connection = new Connection(this, (c, buf) -> joined(c), this::disconnected);
        next.setListener(new PacketListener() {});
        int colon = server.lastIndexOf(':');
        ChannelFuture future = new Bootstrap().group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<>() {
            @Override
            protected void initChannel(Channel channel) { next.init(channel); }
        }).connect(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1))).awaitUninterruptibly();
        if (!future.isSuccess()) {
            output.accept("Não foi possível conectar a " + server + ": " + future.cause().getMessage());
            return;
        }
        // The game joins through handshake and login packets; this stub sends one custom hello
        // frame instead.
        next.send("hello", b -> {
            b.writeUUID(profile.getId());
            b.writeUtf(profile.getName(), 16);
            b.writeVarInt(channels.size());
            channels.forEach(id -> b.writeUtf(id, 256));
        });
    }

    /** One console line, run on the client thread. */
    public void input(String line) {
        Screen before = screen;
        if (line.startsWith("/")) {
            try {
                commands.execute(line.substring(1), source);
            } catch (CommandSyntaxException e) {
                output.accept(e.getMessage());
            }
        } else if (line.equals("connect")) {
            connect();
        } else if (before == null) {
            output.accept("Nenhuma tela aberta.");
        } else if (line.equals("esc")) {
            before.onClose();
        } else if (line.equals("scroll up") || line.equals("scroll down")) {
            before.mouseScrolled(0, 0, 0, line.equals("scroll up") ? 1 : -1);
        } else {
            before.children().stream().filter(b -> b.getMessage().getString().equals(line)).findFirst()
                    .ifPresentOrElse(Button::onPress, () -> output.accept("Botão inexistente: " + line));
        }
        if (before != null && screen == before) draw();
    }

    /**
     * The game renders every frame; this stub prints a screen only when it opens or after an input
     * leaves it open.
     */
    private void draw() {
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, 0, 0, 0);
        output.accept("----\n" + graphics.text());
    }

    private void joined(Connection connection) {
        connection.setListener(new PacketListener() {});
        setScreen(null);
        output.accept("Você entrou no servidor como " + profile.getName() + ".");
    }

    private void disconnected(Connection connection, Component reason) {
        setScreen(null);
        output.accept("Desconectado: " + reason.getString());
    }
}
