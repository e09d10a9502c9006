// Stand-in for Fabric Loader's FabricLoader: only the game directory the bridge reads.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    /**
     * The launcher starts the game with --gameDir and that folder as working directory, so the
     * working directory is the default; a stand-in game or test sets the --gameDir value.
     */
    private static volatile Path gameDir = Path.of("").toAbsolutePath();

    private FabricLoader() {}

    public static FabricLoader getInstance() { return INSTANCE; }

    public static void setGameDir(Path directory) { gameDir = directory; }

    public Path getGameDir() { return gameDir; }
}
