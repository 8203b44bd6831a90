package club.melvorio.mc.mamizou;

import club.melvorio.mc.mamizou.entity.NPCEntity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;

import standin.host.Host;

/** Test helper: a game whose mamizou config files are written before the start, as a server owner would. */
public final class TestGame {
    private TestGame() {}

    /** The local services' HTTP address the next start uses (a free port, fixed for this JVM). */
    public static String httpBase() {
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
    public static void config(Path dir, String name, String json) {
        try {
            Path p = dir.resolve("config/mamizou").resolve(name);
            Files.createDirectories(p.getParent());
            Files.writeString(p, json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Summons an NPC and gives it the id as a saved world brings it back; returns it. */
    public static NPCEntity npc(Host h, String npcId) {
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
    public static void talk(Host h, NPCEntity npc) {
        h.run(".slot 8");
        h.run(".interact " + npc.getId());
    }

    /** Prints the open screen until it shows the text (ticking in between); the last print's lines. */
    public static String screenShows(Host h, String text) {
        return screenShows(h, text, 5000);
    }

    /** As screenShows, for at most the given time. */
    public static String screenShows(Host h, String text, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            h.run(".screen");
            String out = String.join("\n", h.output());
            if (out.contains(text) || System.currentTimeMillis() > deadline) return out;
            h.waitFor("\u0000", 40);
        }
    }

    /** The OpenAI-compatible local AI as the API config, on a free port fixed for this JVM. */
    public static void aiConfig(Path dir) {
        config(dir, "api_config.json", "{\"provider\":\"OPENAI\",\"base_url\":\"" + httpBase() + "\",\"api_key\":\"sk-test\"}");
    }

    /** Right-clicks the NPC with an empty hand and waits for its greeting reply. */
    public static void greet(Host h, NPCEntity npc) {
        talk(h, npc);
        screenShows(h, "Reply #");
    }

    /** Clicks the text drawn on screen (a dialog chip, a header). */
    public static void clickText(Host h, String text) {
        Matcher m = Pattern.compile("text (-?\\d+),(-?\\d+) \"" + Pattern.quote(text)).matcher(screenShows(h, text));
        if (!m.find()) throw new AssertionError("not on screen: " + text);
        h.run(".clickat " + (Integer.parseInt(m.group(1)) + 4) + " " + (Integer.parseInt(m.group(2)) + 3));
    }

    /** Replaces the text of the first visible box with that label, as a player clicking it would. */
    public static void type(Host h, String label, String text) {
        h.run(".screen");
        Matcher m = Pattern.compile("#(\\d+) (?:MultiLine)?EditBox \"" + Pattern.quote(label) + "\" value=\"[^\n]*? visible").matcher(String.join("\n", h.output()));
        if (!m.find()) throw new AssertionError("no box " + label + ": " + h.output());
        h.run(".type #" + m.group(1) + " ");
        h.run(".press ctrl+a");
        h.run(text.isEmpty() ? ".press backspace" : ".type #" + m.group(1) + " " + text);
    }
}
