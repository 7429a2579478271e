// Stand-in for the host API (Minecraft 1.21.1 / NeoForge 21.1), written from this project's callers.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public interface IPayloadContext {
    Connection connection();

    /** The listener that received the payload. */
    PacketListener listener();

    void reply(CustomPacketPayload payload);

    void disconnect(Component reason);

    /** Runs the task on the receiving side's main thread. */
    void enqueueWork(Runnable task);
}
