// Stand-in for NeoForge's net.neoforged.fml.loading.FMLPaths: the game dir and its config dir, set by the host.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    private Path path;

    static {
        assign(Path.of("run"));
    }

    public Path get() {
        return path;
    }

    private static void assign(Path gameDir) {
        Path dir = gameDir.toAbsolutePath().normalize();
        GAMEDIR.path = dir;
        CONFIGDIR.path = dir.resolve("config");
    }

    /** Host-only: GAMEDIR becomes the directory and CONFIGDIR its "config" folder; both are created. */
    public static void setGameDir(Path gameDir) {
        assign(gameDir);
        try {
            Files.createDirectories(CONFIGDIR.path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
