// Stand-in for the host API (Minecraft 1.21.1 / NeoForge 21.1), written from this project's callers.
package net.minecraft.util;

/** One line of text as laid out by the font. */
public record FormattedCharSequence(String text) {}
