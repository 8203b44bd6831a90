package club.melvorio.mc.mamizou;

import club.melvorio.mc.mamizou.entity.NPCEntity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

import standin.host.Host;

/** Test helper: a game whose mamizou config files are written before the start, as a server owner would. */
final class TestGame {
    private TestGame() {}

    /** The local services' HTTP address the next start uses (a free port, fixed for this JVM). */
    static String httpBase() {
        if (Integer.getInteger("standin.http.port", 0) == 0) {
            try (ServerSocket s = new ServerSocket(0)) {
                System.setProperty("standin.http.port", Integer.toString(s.getLocalPort()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return "http://127.0.0.1:" + Integer.getInteger("standin.http.port");
    }

    /** Writes config/mamizou/<name> under the game dir. */
    static void config(Path dir, String name, String json) {
        try {
            Path p = dir.resolve("config/mamizou").resolve(name);
            Files.createDirectories(p.getParent());
            Files.writeString(p, json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Summons an NPC and gives it the id as a saved world brings it back; returns it. */
    static NPCEntity npc(Host h, String npcId) {
        h.run("/summon mamizou:npc 2 64 0");
        List<NPCEntity> all = h.game().player().serverLevel().getAllEntities().stream()
                .filter(e -> e instanceof NPCEntity).map(e -> (NPCEntity) e).toList();
        NPCEntity npc = all.getLast();
        if (npcId != null) {
            CompoundTag tag = new CompoundTag();
            tag.putString("MamizouNpcId", npcId);
            npc.readAdditionalSaveData(tag);
        }
        return npc;
    }

    /** Right-clicks the NPC with an empty hand. */
    static void talk(Host h, NPCEntity npc) {
        h.run(".slot 8");
        h.run(".interact " + npc.getId());
    }

    /** Prints the open screen until it shows the text (ticking in between); the last print's lines. */
    static String screenShows(Host h, String text) {
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            h.run(".screen");
            String out = String.join("\n", h.output());
            if (out.contains(text) || System.currentTimeMillis() > deadline) return out;
            h.waitFor("\u0000", 40);
        }
    }
}
