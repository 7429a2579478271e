// Stand-in for the host API (Minecraft 1.21.1 / NeoForge 21.1), written from this project's callers.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** One registry per process: a payload type is encoded and handled by what was registered for it. */
public class PayloadRegistrar {
    private static final Map<String, Entry<?>> PAYLOADS = new ConcurrentHashMap<>();

    public PayloadRegistrar optional() { return this; }

    public <T extends CustomPacketPayload> PayloadRegistrar configurationToClient(CustomPacketPayload.Type<T> type, StreamCodec<FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        PAYLOADS.put(type.id().toString(), new Entry<>(codec, handler));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar configurationToServer(CustomPacketPayload.Type<T> type, StreamCodec<FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return configurationToClient(type, codec, handler);
    }

    /** The channels this side offers its peer. */
    public static Set<String> channels() { return Set.copyOf(PAYLOADS.keySet()); }

    public static void write(FriendlyByteBuf buf, CustomPacketPayload payload) {
        String id = payload.type().id().toString();
        buf.writeUtf(id, 256);
        PAYLOADS.get(id).encode(buf, payload);
    }

    /** A payload of a type nobody registered is dropped. */
    public static void handle(FriendlyByteBuf buf, IPayloadContext context) {
        Entry<?> entry = PAYLOADS.get(buf.readUtf(256));
        if (entry != null) entry.handle(buf, context);
    }

    private record Entry<T extends CustomPacketPayload>(StreamCodec<FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        @SuppressWarnings("unchecked")
        void encode(FriendlyByteBuf buf, CustomPacketPayload payload) { codec.encode(buf, (T) payload); }

        void handle(FriendlyByteBuf buf, IPayloadContext context) { handler.handle(codec.decode(buf), context); }
    }
}
