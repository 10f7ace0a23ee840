// Stand-in for Forge's net.minecraftforge.fml.loading.FMLPaths: the game and config directories.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    private static Path gameDir = Paths.get(System.getProperty("standin.gameDir", "run")).toAbsolutePath().normalize();

    /** Host hook: the launcher's game directory. */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
    }

    public Path get() {
        return this == GAMEDIR ? gameDir : gameDir.resolve("config");
    }
}
