// Stand-in for the host API (Minecraft 1.21.1 / NeoForge 21.1), written from this project's callers.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * A real netty channel carrying length-prefixed frames: a kind, then its body. Frames are handled
 * on the side's own thread: "payload" and "disconnect" here, the side's own kinds (hello, joined)
 * by its receiver.
 */
public class Connection extends SimpleChannelInboundHandler<ByteBuf> {
    private final Executor thread;
    private final BiConsumer<Connection, FriendlyByteBuf> receiver;
    private final BiConsumer<Connection, Component> closed;
    private Channel channel;
    private volatile PacketListener packetListener;
    private volatile Component reason = Component.literal("Conexão perdida.");
    private boolean handled;

    public Connection(Executor thread, BiConsumer<Connection, FriendlyByteBuf> receiver, BiConsumer<Connection, Component> closed) {
        this.thread = thread;
        this.receiver = receiver;
        this.closed = closed;
    }

    public void init(Channel channel) {
        this.channel = channel;
        // The game frames packets with a var-int length; this stub uses a fixed 4-byte length and
        // frames of at most 1 MiB.
        channel.pipeline().addLast(new LengthFieldBasedFrameDecoder(1 << 20, 0, 4, 0, 4), new LengthFieldPrepender(4), this);
    }

    public Channel channel() { return channel; }

    public boolean isConnected() { return channel != null && channel.isOpen(); }

    /**
     * Always false in this stub; the game returns true for an in-process local channel.
     */
    public boolean isMemoryConnection() { return false; }

    public SocketAddress getRemoteAddress() { return channel.remoteAddress(); }

    public PacketListener getPacketListener() { return packetListener; }

    public void setListener(PacketListener listener) { packetListener = listener; }

    /** Frames are handled as they arrive, so a tick has nothing left to process. */
    public void tick() {}

    public ChannelFuture send(String kind, Consumer<FriendlyByteBuf> body) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeUtf(kind, 16);
        body.accept(buf);
        return channel.writeAndFlush(buf.buf);
    }

    public void send(CustomPacketPayload payload) { send("payload", b -> PayloadRegistrar.write(b, payload)); }

    /** The reason travels to the peer and is kept for this side; the channel is closed on return. */
    public void disconnect(Component reason) {
        this.reason = reason;
        if (isConnected()) {
            // The game's Connection only closes the channel here; sending a disconnect packet is
            // the listener's job.
            send("disconnect", b -> b.writeUtf(reason.getString(), 32767));
            channel.close().awaitUninterruptibly();
        }
    }

    /** Runs the side's close handling once, after the channel closed. */
    public void handleDisconnection() {
        if (!handled && !isConnected()) {
            handled = true;
            closed.accept(this, reason);
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.copiedBuffer(msg));
        thread.execute(() -> {
            try {
                String kind = buf.readUtf(16);
                if (kind.equals("disconnect")) {
                    reason = Component.literal(buf.readUtf(32767));
                    channel.close();
                } else if (kind.equals("payload")) {
                    PayloadRegistrar.handle(buf, new Context(this, packetListener));
                } else {
                    receiver.accept(this, buf);
                }
            } catch (RuntimeException e) {
                disconnect(Component.literal("Erro de rede: " + e.getMessage()));
            }
        });
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) { thread.execute(this::handleDisconnection); }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) { ctx.close(); }

    private record Context(Connection connection, PacketListener listener) implements IPayloadContext {
        public void reply(CustomPacketPayload payload) { connection.send(payload); }

        public void disconnect(Component reason) { connection.disconnect(reason); }

        public void enqueueWork(Runnable task) { connection.thread.execute(task); }
    }
}
