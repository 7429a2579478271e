/*
 * Defines the challenge packet and its wire codec, which writes the fields in declaration order
 * and reads them back in the same order.
 */
package br.com.lorrivia.deviceguard.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DeviceChallengePayload(int version, String namespace, byte[] nonce, long timestamp,
 UUID uuid, String mode, boolean fallback, boolean consentOnly) implements CustomPacketPayload {
 public static final Type<DeviceChallengePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("lorrivia_deviceguard", "challenge"));
 /**
  * Reading caps the namespace at 64 characters, the nonce at 32 bytes and the mode at 16
  * characters, so a longer value fails to decode. Settings keeps the namespace within 64
  * characters so it fits.
  */
 public static final StreamCodec<FriendlyByteBuf, DeviceChallengePayload> CODEC = StreamCodec.of(
  (b, p) -> { b.writeVarInt(p.version); b.writeUtf(p.namespace, 64); b.writeByteArray(p.nonce);
   b.writeLong(p.timestamp); b.writeUUID(p.uuid); b.writeUtf(p.mode, 16); b.writeBoolean(p.fallback); b.writeBoolean(p.consentOnly); },
  b -> new DeviceChallengePayload(b.readVarInt(), b.readUtf(64), b.readByteArray(32), b.readLong(), b.readUUID(), b.readUtf(16), b.readBoolean(), b.readBoolean()));
 public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
