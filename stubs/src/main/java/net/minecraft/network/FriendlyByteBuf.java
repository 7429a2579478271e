// Stand-in for the host API (Minecraft 1.21.1 / NeoForge 21.1), written from this project's callers.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Var-int lengths, UTF-8 strings and byte arrays with maximum lengths, as the host writes them. */
public class FriendlyByteBuf {
    /**
     * The game's class extends ByteBuf itself; this stub wraps one instead.
     */
    final ByteBuf buf;

    public FriendlyByteBuf(ByteBuf buf) { this.buf = buf; }

    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new DecoderException("VarInt too big");
    }

    public void writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) throw new EncoderException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        writeByteArray(value.getBytes(StandardCharsets.UTF_8));
    }

    public String readUtf(int maxLength) {
        String value = new String(readByteArray(maxLength * 3), StandardCharsets.UTF_8);
        if (value.length() > maxLength) throw new DecoderException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        return value;
    }

    public void writeByteArray(byte[] value) {
        writeVarInt(value.length);
        buf.writeBytes(value);
    }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength) throw new DecoderException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        byte[] value = new byte[length];
        buf.readBytes(value);
        return value;
    }

    public void writeLong(long value) { buf.writeLong(value); }

    public long readLong() { return buf.readLong(); }

    public void writeUUID(UUID value) {
        buf.writeLong(value.getMostSignificantBits());
        buf.writeLong(value.getLeastSignificantBits());
    }

    public UUID readUUID() { return new UUID(buf.readLong(), buf.readLong()); }

    public void writeBoolean(boolean value) { buf.writeBoolean(value); }

    public boolean readBoolean() { return buf.readBoolean(); }
}
