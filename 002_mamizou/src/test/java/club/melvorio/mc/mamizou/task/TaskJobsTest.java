/*
 * Runs one shared host game through NPC dialogs, task chips, typed replies, kills, pickups and the
 * task log key. It then checks the screen text, the chat output and the player's saved progress
 * file. `start` writes the tasks and an unparseable progress file for the player Dev before the
 * host starts. Every test uses its own NPC and tasks because the static host and the player's
 * progress carry over between tests. One test stops the host and replaces `h`, so `stop` closes
 * whichever host `h` holds at the end.
 */
package club.melvorio.mc.mamizou.task;

import static club.melvorio.mc.mamizou.TestGame.clickText;
import static club.melvorio.mc.mamizou.TestGame.greet;
import static club.melvorio.mc.mamizou.TestGame.npc;
import static club.melvorio.mc.mamizou.TestGame.screenShows;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import club.melvorio.mc.mamizou.TestGame;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** Tasks offered, accepted, advanced and logged as a player plays them; one game for the class. */
class TaskJobsTest {
    /**
     * Each task serves one test. "locked" needs "offer" completed and "elsewhere" starts at
     * another NPC, so the guide offers neither. In "hunt", the second stage has a blank NPC and
     * the third has none, so both advance without visiting anyone. "log" stays open at 1 of 3
     * skeletons, while "done" finishes on a single chicken kill.
     */
    private static final String TASKS = """
            [
             {"id":"offer","display":"Offered","stages":[{"npc":"guide","objectives":[{"type":"dialogue"}]}]},
             {"id":"locked","display":"Locked","prerequisites":["offer"],"stages":[{"npc":"guide","objectives":[{"type":"dialogue"}]}]},
             {"id":"elsewhere","display":"Elsewhere","stages":[{"npc":"someone","objectives":[{"type":"dialogue"}]}]},
             {"id":"acc","display":"Accept me","stages":[{"npc":"host","response":"Welcome aboard","objectives":[{"type":"kill","target":"minecraft:spider"}]}]},
             {"id":"hunt","display":"Hunt","stages":[
               {"npc":"hunter","response":"Tell me about yourself","objectives":[{"type":"dialogue"}]},
               {"npc":"","response":"Now kill two zombies","objectives":[{"type":"kill","target":"minecraft:zombie","count":2}]},
               {"response":"Bring three wheat","objectives":[{"type":"collect","items":[{"item":"minecraft:wheat","count":3}]}]}]},
             {"id":"log","display":"Logged","stages":[{"npc":"scribe","display":"Thin the horde","objectives":[{"type":"kill","target":"minecraft:skeleton","count":3}]}]},
             {"id":"done","display":"Done","stages":[{"npc":"scribe","objectives":[{"type":"kill","target":"minecraft:chicken"}]}]},
             {"id":"gather","display":"Gather","stages":[{"npc":"farmer","objectives":[{"type":"collect","items":[{"item":"minecraft:apple","count":2}]}]}]}
            ]""";

    /**
     * A static temp directory is shared by all tests and by the restarted host, so config and
     * progress files survive the restart.
     */
    @TempDir
    static Path dir;
    static Host h;

    @BeforeAll
    static void start() {
        TestGame.aiConfig(dir);
        TestGame.config(dir, "tasks.json", TASKS);
        // Dev's progress file does not parse: what it holds must outlive the first save.
        UUID dev = UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8));
        // The id is the offline-mode player UUID that Minecraft derives from "OfflinePlayer:" plus
        // the name, so this file is the one `progress()` reads for the host's player. The JSON is
        // cut off before its end.
        TestGame.config(dir, "player_progress/" + dev + ".json", "{\"completed_tasks\":[\"ancient\"],");
        // The host starts only after both config files are written, so the game reads them on
        // start.
        h = Host.start(dir);
    }

    @AfterAll
    static void stop() {
        h.stop();
    }

    /**
     * Reads the saved progress JSON of the current host's player; it throws if that file has not
     * been written yet.
     */
    private static String progress() throws Exception {
        return Files.readString(dir.resolve("config/mamizou/player_progress/" + h.game().player().getUUID() + ".json"));
    }

    @Test
    void dialogOffersTheTasksThisNpcCanStart() {
        // The guide is the first-stage NPC of "offer", "locked" and "elsewhere" alike, but only
        // "offer" may start here.
        greet(h, npc(h, "guide"));
        String out = screenShows(h, "offer:Offered");
        assertTrue(out.contains("\"offer:Offered\""), out);
        assertFalse(out.contains("locked:") || out.contains("elsewhere:"), out);
        // Escape closes the dialog so the next test greets from a clear screen.
        h.run(".press escape");
    }

    @Test
    void clickingATaskChipStartsItAndTheNpcAnswers() throws Exception {
        greet(h, npc(h, "host"));
        clickText(h, "acc:Accept me");
        String out = screenShows(h, "Welcome aboard");
        assertTrue(out.contains("\"Welcome aboard\"") && !out.contains("acc:Accept me"), out);
        // Accepting records the task as active at stage index 0, before any objective is met.
        assertTrue(progress().contains("\"acc\": 0"), progress());
        // The `.bak` beside the progress file still holds "ancient" from the file that did not
        // parse, so saving did not simply overwrite it.
        assertTrue(Files.readString(dir.resolve("config/mamizou/player_progress/" + h.game().player().getUUID() + ".json.bak")).contains("ancient"));
        h.run(".press escape");
    }

    @Test
    void dialogueKillsAndPickupsAdvanceTheStagesToCompletion() throws Exception {
        greet(h, npc(h, "hunter"));
        clickText(h, "hunt:Hunt");
        screenShows(h, "Tell me about yourself");
        // The dialogue objective of the first stage is met by typing into input box #1 and sending
        // it.
        h.run(".type #1 I am a hunter");
        h.run(".press enter");
        // The next stage's response arrives as a "[Task]" chat line, possibly after the reply
        // round trip, so the test waits up to 5000 ms for it.
        assertTrue(h.waitFor("[Task] Now kill two zombies", 5000), h.output().toString());
        h.run(".press escape");
        // The zombie kills count without any NPC because the second stage's NPC is blank.
        h.run(".kill minecraft:zombie");
        h.run(".kill minecraft:zombie");
        assertTrue(h.output().contains("[chat] [Task] Bring three wheat"), h.output().toString());
        h.run(".pickup minecraft:wheat 3");
        // Three wheat meet the third stage's collect objective, which is the last, so the task
        // completes and is written to progress.
        assertTrue(h.output().contains("[chat] [Task] hunt completed."), h.output().toString());
        assertTrue(progress().contains("\"hunt\""), progress());
    }

    @Test
    void pickupsCountInAWorldStartedAfterOneWithALaterGameTime() {
        // The first host runs 2000 ticks and records a pickup, so the host started next begins at
        // a lower game time than the last one the task code saw.
        h.ticks(2000);
        h.run(".pickup minecraft:dirt 1");
        h.stop();
        // Reassigns the static host, so the later tests and `stop` use the new one.
        h = Host.start(dir);
        greet(h, npc(h, "farmer"));
        clickText(h, "gather:Gather");
        h.run(".press escape");
        // Two apples meet gather's collect objective; the completion line proves the pickup
        // counted despite the earlier game time.
        h.run(".pickup minecraft:apple 2");
        assertTrue(h.output().contains("[chat] [Task] gather completed."), h.output().toString());
    }

    @Test
    void taskLogKeyListsActiveTasksWithProgressAndTheCompleted() {
        var scribe = npc(h, "scribe");
        greet(h, scribe);
        clickText(h, "log:Logged");
        clickText(h, "done:Done");
        h.run(".press escape");
        // One of three skeletons leaves "log" active at 1/3, while the chicken completes "done".
        h.run(".kill minecraft:skeleton");
        h.run(".kill minecraft:chicken");
        h.run(".key Task Log");
        String out = screenShows(h, "[log] Logged");
        assertTrue(out.contains("\"[log] Logged (Stage 1/1)\"") && out.contains("\"Thin the horde\"")
                && out.contains("\"- Kill minecraft:skeleton: 1/3\""), out);
        // Only the prefix is matched because the count in brackets depends on how many tasks the
        // other tests have already completed.
        clickText(h, "Completed Tasks (");
        assertTrue(screenShows(h, "[done] Done (Completed)").contains("\"[done] Done (Completed)\""), h.output().toString());
        h.run(".press escape");
    }
}
