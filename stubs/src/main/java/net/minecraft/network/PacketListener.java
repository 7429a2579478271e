// Stand-in for the host API (Minecraft 1.21.1 / NeoForge 21.1), written from this project's callers.
package net.minecraft.network;

/** Whatever handles a connection in its current phase: configuration, then play. */
public interface PacketListener {}
