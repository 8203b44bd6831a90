package club.melvorio.mc.mamizou.task;

import club.melvorio.mc.mamizou.entity.NPCEntity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;

import standin.host.Host;

/** Test helper: config files written before the start, NPCs with ids, and the screen read as a player reads it. */
final class TaskPlay {
    private TaskPlay() {}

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

    /** The OpenAI-compatible local AI as the API config, on a free port fixed for this JVM. */
    static void aiConfig(Path dir) {
        if (Integer.getInteger("standin.http.port", 0) == 0) {
            try (ServerSocket s = new ServerSocket(0)) {
                System.setProperty("standin.http.port", Integer.toString(s.getLocalPort()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        config(dir, "api_config.json", "{\"provider\":\"OPENAI\",\"base_url\":\"http://127.0.0.1:"
                + Integer.getInteger("standin.http.port") + "\",\"api_key\":\"sk-test\"}");
    }

    /** Summons an NPC with the id a saved world would give it back. */
    static NPCEntity npc(Host h, String npcId) {
        h.run("/summon mamizou:npc 2 64 0");
        NPCEntity npc = h.game().player().serverLevel().getAllEntities().stream()
                .filter(e -> e instanceof NPCEntity).map(e -> (NPCEntity) e).toList().getLast();
        CompoundTag tag = new CompoundTag();
        tag.putString("MamizouNpcId", npcId);
        npc.readAdditionalSaveData(tag);
        return npc;
    }

    /** Right-clicks the NPC with an empty hand and waits for its greeting reply. */
    static void talk(Host h, NPCEntity npc) {
        h.run(".slot 8");
        h.run(".interact " + npc.getId());
        screenShows(h, "Reply #");
    }

    /** Prints the open screen until it shows the text (ticking in between); the last print. */
    static String screenShows(Host h, String text) {
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            h.run(".screen");
            String out = String.join("\n", h.output());
            if (out.contains(text) || System.currentTimeMillis() > deadline) return out;
            h.waitFor("\u0000", 40);
        }
    }

    /** Clicks the text drawn on screen (a dialog chip, a header). */
    static void clickText(Host h, String text) {
        Matcher m = Pattern.compile("text (-?\\d+),(-?\\d+) \"" + Pattern.quote(text)).matcher(screenShows(h, text));
        if (!m.find()) throw new AssertionError("not on screen: " + text);
        h.run(".clickat " + (Integer.parseInt(m.group(1)) + 4) + " " + (Integer.parseInt(m.group(2)) + 3));
    }

    /** Replaces the text of the first visible box with that label, as a player clicking it would. */
    static void type(Host h, String label, String text) {
        h.run(".screen");
        Matcher m = Pattern.compile("#(\\d+) (?:MultiLine)?EditBox \"" + Pattern.quote(label) + "\" value=\"[^\n]*? visible").matcher(String.join("\n", h.output()));
        if (!m.find()) throw new AssertionError("no box " + label + ": " + h.output());
        h.run(".type #" + m.group(1) + " ");
        h.run(".press ctrl+a");
        h.run(text.isEmpty() ? ".press backspace" : ".type #" + m.group(1) + " " + text);
    }
}
