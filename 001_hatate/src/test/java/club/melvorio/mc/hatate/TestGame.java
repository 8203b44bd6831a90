package club.melvorio.mc.hatate;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.host.Host;
import standin.host.Output;

/**
 * Test helper: the server config is written before the start, as a server owner would (the file's sections are
 * those the spec reads: chat, ai, ai.openai, ai.coze, regions, camera), and the AI is set up
 * with /aikey, as a player would.
 */
final class TestGame {
    private TestGame() {}

    /**
     * Writes world/serverconfig/hatate-server.toml (when toml is not null), then starts the game. The local services
     * keep one free port for the whole JVM, so the AI address saved with /aikey still holds after a restart.
     */
    static Host start(Path dir, String toml) {
        if (Integer.getInteger("standin.http.port", 0) == 0) {
            try (ServerSocket s = new ServerSocket(0)) {
                System.setProperty("standin.http.port", Integer.toString(s.getLocalPort()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (toml != null) {
            try {
                Path p = dir.resolve("world/serverconfig/hatate-server.toml");
                Files.createDirectories(p.getParent());
                Files.writeString(p, toml);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return Host.start(dir);
    }

    /** Points the OpenAI client at the local AI replacement. */
    static void useLocalAi(Host h) {
        h.run("/aikey set openai sk-test-123456");
        h.run("/aikey set openai_base " + h.game().services().openAiEndpoint());
    }

    /** A region from two corners (/airegion pos1, pos2), created from the spawn, outside it. */
    static void region(Host h, String name, String corner1, String corner2) {
        h.run("/tp " + corner1);
        h.run("/airegion pos1");
        h.run("/tp " + corner2);
        h.run("/airegion pos2");
        h.run("/tp 0.5 64 0.5");
        h.run("/airegion create " + name);
    }

    /** Whether a line printed since the last run() contains the text (no ticks run). */
    static boolean saw(Host h, String text) {
        return h.output().stream().anyMatch(l -> l.contains(text));
    }

    /** How many lines printed since the start contain the text. */
    static long count(String text) {
        return Output.lines().stream().filter(l -> l.contains(text)).count();
    }

    static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
