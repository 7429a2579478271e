/*
 * Defines the reply to a challenge and its codec. Fields travel in declaration order, with
 * length-prefixed byte arrays and bounded strings.
 */
package br.com.lorrivia.deviceguard.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DeviceResponsePayload(int version, String status, byte[] nonce, byte[] publicKey,
 byte[] signature, String fingerprint, String provider) implements CustomPacketPayload {
 public static final Type<DeviceResponsePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("lorrivia_deviceguard", "response"));
 public static final StreamCodec<FriendlyByteBuf, DeviceResponsePayload> CODEC = StreamCodec.of(
  (b, p) -> { b.writeVarInt(p.version); b.writeUtf(p.status, 16); b.writeByteArray(p.nonce);
   b.writeByteArray(p.publicKey); b.writeByteArray(p.signature); b.writeUtf(p.fingerprint, 64); b.writeUtf(p.provider, 32); },
  b -> new DeviceResponsePayload(b.readVarInt(), b.readUtf(16), b.readByteArray(32), b.readByteArray(128), b.readByteArray(64), b.readUtf(64), b.readUtf(32)));
 /**
  * Builds a reply that carries only a status. It echoes the challenge nonce and leaves the key,
  * signature, fingerprint and provider empty.
  */
 public static DeviceResponsePayload empty(DeviceChallengePayload c, String status) {
  return new DeviceResponsePayload(1, status, c.nonce(), new byte[0], new byte[0], "", "");
 }
 public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
