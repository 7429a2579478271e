// Stand-in for the host API (Minecraft 1.21.1 / NeoForge 21.1), written from this project's callers.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The game dir is the working folder unless the loader points it elsewhere. */
public enum FMLPaths {
    CONFIGDIR("config");

    private static Path gameDir = Path.of("");
    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    public static void loadAbsolutePaths(Path root) { gameDir = root; }

    public Path get() { return gameDir.resolve(relative).toAbsolutePath(); }
}
