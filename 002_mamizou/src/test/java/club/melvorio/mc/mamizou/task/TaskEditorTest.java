/*
 * Each test writes mamizou config into its own temp game dir, starts a Host on it, and drives the
 * NPC editor's Tasks screen with console commands (clicks, typing, key presses, screen dumps). It
 * then reads config/mamizou/tasks.json from disk to check what the editor wrote. Every test
 * reaches the editor through openEditor, which summons an NPC with a fixed id and right-clicks it
 * holding the leaf. The first test also stops its game and starts a second one on the same dir, to
 * check that a saved task is read back and offered in dialogue.
 */
package club.melvorio.mc.mamizou.task;

import static club.melvorio.mc.mamizou.TestGame.clickText;
import static club.melvorio.mc.mamizou.TestGame.greet;
import static club.melvorio.mc.mamizou.TestGame.npc;
import static club.melvorio.mc.mamizou.TestGame.screenShows;
import static club.melvorio.mc.mamizou.TestGame.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import club.melvorio.mc.mamizou.TestGame;
import club.melvorio.mc.mamizou.storage.TaskStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** The NPC editor's Tasks button: a task made, copied, deleted and saved, then offered after the next start; edits kept and reverted; refused JSON text and an unreadable tasks file kept. */
class TaskEditorTest {
    /** NPC ids are entity UUIDs, longer than an edit box takes by default. */
    private static final String NPC = "0f8fad5b-d9cb-469f-a165-70867728950e";

    /**
     * An instance field, so JUnit gives each test method a fresh directory and no test sees
     * another's tasks.json.
     */
    @TempDir
    Path dir;

    /** The tasks file is cached for the JVM, and each test has its own game dir. */
    @BeforeEach
    void readTheTasksOfThisGameDir() {
        TaskStorage.invalidate();
    }

    /** The NPC editor's Tasks button, opened with Mamizou's leaf in hand. */
    private static void openEditor(Host h) {
        // The fixed id is what a stage created from this editor records as its npc, as the first
        // test asserts.
        var npc = npc(h, NPC);
        h.run("/give @s mamizou:mamizous_leaf");
        // The leaf's hotbar slot depends on what the player already holds, so it is read from the
        // printed inventory; the pattern takes a single digit, so the leaf must land in slot 0 to
        // 9.
        h.run(".status");
        Matcher slot = Pattern.compile("(\\d)=1 mamizou:mamizous_leaf").matcher(h.output().toString());
        assertTrue(slot.find(), h.output().toString());
        h.run(".slot " + slot.group(1));
        h.run(".interact " + npc.getId());
        h.run(".click Tasks");
        assertTrue(h.output().contains("[screen] Task Editor"), h.output().toString());
    }

    @Test
    void taskMadeInTheEditorIsSavedAndOfferedAfterTheNextStart() throws Exception {
        // The second start greets the NPC and waits for a "Reply #" line, which needs this AI
        // config in place.
        TestGame.aiConfig(dir);
        Host h = Host.start(dir);
        try {
            openEditor(h);
            h.run(".click New Task");
            h.run(".click Edit Basics");
            type(h, "Task ID", "t1");
            type(h, "Display", "First task");
            h.run(".click Apply");
            h.run(".click Stages");
            h.run(".click + Add Stage");
            h.run(".click ← Back");
            h.run(".click Objectives");
            // Clicking the type button labelled Dialogue moves the objective on to Kill, as both
            // the reopened form and the saved "kill" confirm.
            h.run(".click Dialogue");
            type(h, "Count", "2");
            h.run(".click Apply");
            type(h, "Response", "Go get them");
            h.run(".click Objectives");
            String out = screenShows(h, "OBJECTIVE_EDIT");
            assertTrue(out.contains("Button \"Kill\" active visible") && out.contains("EditBox \"Count\" value=\"2\" active visible"),
                    "the reopened objective keeps its type and count: " + out);
            h.run(".click ← Back");
            h.run(".click Stage Rewards");
            // Two rewards are added; type fills the first visible Item box, so the saved list has
            // size 2 with the diamond first.
            h.run(".click + Reward");
            h.run(".click + Reward");
            type(h, "Item", "minecraft:diamond");
            h.run(".click Raw");
            h.run(".click Close");
            h.run(".click Apply");
            h.run(".click ← Back");
            h.run(".click ← Back");
            // Copy and then Delete leave exactly one task, which the size check of 1 relies on.
            h.run(".click Copy Task");
            h.run(".click Delete Task");
            // ctrl+s writes tasks.json; the assertions below read only what this save produced.
            h.run(".press ctrl+s");
            h.run(".press escape");

            JsonArray saved = JsonParser.parseString(Files.readString(dir.resolve("config/mamizou/tasks.json"))).getAsJsonArray();
            assertEquals(1, saved.size(), saved.toString());
            JsonObject task = saved.get(0).getAsJsonObject();
            JsonObject stage = task.getAsJsonArray("stages").get(0).getAsJsonObject();
            JsonObject objective = stage.getAsJsonArray("objectives").get(0).getAsJsonObject();
            JsonArray rewards = task.getAsJsonObject("rewards").getAsJsonArray("_list");
            assertTrue(task.get("id").getAsString().equals("t1") && task.get("display").getAsString().equals("First task")
                    && stage.get("npc").getAsString().equals(NPC) && stage.get("response").getAsString().equals("Go get them")
                    && objective.get("type").getAsString().equals("kill") && objective.get("count").getAsInt() == 2
                    && rewards.size() == 2 && rewards.get(0).getAsJsonObject().get("item").getAsString().equals("minecraft:diamond"),
                    saved.toString());
        } finally {
            h.stop();
        }

        // A new game on the same dir shows whether the saved task is loaded and offered by the
        // NPC.
        Host next = Host.start(dir);
        try {
            greet(next, npc(next, NPC));
            // clickText clicks 4 and 3 pixels inside the drawn chip text; choosing the task shows
            // its stage response.
            clickText(next, "t1:First task");
            assertTrue(screenShows(next, "Go get them").contains("\"Go get them\""), next.output().toString());
        } finally {
            next.stop();
        }
    }

    @Test
    void objectiveEditsSurviveAddAndCopyAndRevertDropsAppliedEdits() throws Exception {
        TestGame.config(dir, "tasks.json", "[{\"id\":\"t1\",\"display\":\"Old name\",\"stages\":[{\"npc\":\"\",\"objectives\":[{\"type\":\"dialogue\"}]}]}]");
        Host h = Host.start(dir);
        try {
            openEditor(h);
            h.run(".click Edit Basics");
            type(h, "Display", "New name");
            h.run(".click Apply");
            // Revert discards the applied Display edit, so the list shows the name from the file
            // again.
            h.run(".click Revert");
            String out = screenShows(h, "TASK_LIST_ROOT");
            assertTrue(out.contains("\"Display: Old name\""), out);

            h.run(".click Objectives");
            h.run(".click Dialogue");
            type(h, "Kill Target", "minecraft:zombie");
            type(h, "Count", "2");
            // "+" adds a second objective and "<" returns to the first, which must still hold the
            // typed target and count.
            h.run(".click +");
            h.run(".click <");
            out = screenShows(h, "Objective 1/2");
            assertTrue(out.contains("Button \"Kill\" active visible") && out.contains("\"Kill Target\" value=\"minecraft:zombie\"")
                    && out.contains("\"Count\" value=\"2\""), out);
            // The count is changed to 3 without Apply and then copied; both kill objectives are
            // saved with 3, and the copy sits before the dialogue objective that "+" added, giving
            // kill 3, kill 3, dialogue.
            type(h, "Count", "3");
            h.run(".click Copy");
            h.run(".press ctrl+s");

            JsonObject task = JsonParser.parseString(Files.readString(dir.resolve("config/mamizou/tasks.json"))).getAsJsonArray().get(0).getAsJsonObject();
            // The reverted name stays reverted through the save.
            assertEquals("Old name", task.get("display").getAsString());
            assertEquals("[{\"type\":\"kill\",\"target\":\"minecraft:zombie\",\"count\":3},{\"type\":\"kill\",\"target\":\"minecraft:zombie\",\"count\":3},"
                    + "{\"type\":\"dialogue\",\"times\":1}]", task.getAsJsonArray("stages").get(0).getAsJsonObject().get("objectives").toString());
        } finally {
            h.stop();
        }
    }

    @Test
    void switchingTasksKeepsTheFormAndJsonApplyKeepsRefusedTextAndOtherTasks() throws Exception {
        TestGame.config(dir, "tasks.json", "[{\"id\":\"t1\",\"display\":\"One\",\"stages\":[{\"npc\":\"\",\"objectives\":[{\"type\":\"visit\",\"place\":\"mill\"}]}]},"
                + "{\"id\":\"t2\",\"display\":\"Two\",\"stages\":[{\"npc\":\"\",\"objectives\":[{\"type\":\"dialogue\",\"times\":1}]}]}]");
        Host h = Host.start(dir);
        try {
            openEditor(h);
            h.run(".click Edit Basics");
            // Display is typed but not applied before switching to t2; t1 is still saved as
            // "Renamed", so the form survives the switch.
            type(h, "Display", "Renamed");
            h.run(".click t2");
            h.run(".click JSON");
            h.run(".click Edit JSON");
            // The box reads {"id": "t2", ...; the id is made t1's.
            h.run(".screen");
            Matcher box = Pattern.compile("#(\\d+) MultiLineEditBox \"Task JSON\"").matcher(String.join("\n", h.output()));
            assertTrue(box.find(), h.output().toString());
            h.run(".type #" + box.group(1));
            h.run(".press home");
            // Thirteen steps right from home reach the position just past the 2 of t2, which
            // backspace removes before 1 is typed.
            for (int i = 0; i < 13; i++) h.run(".press right");
            h.run(".press backspace");
            h.run(".type #" + box.group(1) + " 1");
            h.run(".click Apply JSON");
            String out = screenShows(h, "View: JSON_EDIT");
            // The refused duplicate id leaves the edited text in the box rather than resetting it.
            assertTrue(out.contains("\"- Duplicate task id: t1\"") && out.contains("\\\"id\\\": \\\"t1\\\""), out);
            h.run(".type #" + box.group(1));
            h.run(".press end");
            // The trailing x makes the text unparseable, and the box still ends in }x after Apply
            // is refused.
            h.run(".type #" + box.group(1) + " x");
            h.run(".click Apply JSON");
            out = screenShows(h, "View: JSON_EDIT");
            assertTrue(out.contains("\"- Invalid JSON: ") && out.contains("}x\" active"), out);
            // Back on t1, an Apply and a save must keep t2 unchanged and t1's visit objective
            // intact, so neither refused JSON reached the stored tasks.
            h.run(".click t1");
            h.run(".click Objectives");
            h.run(".click Apply");
            h.run(".press ctrl+s");

            JsonArray saved = JsonParser.parseString(Files.readString(dir.resolve("config/mamizou/tasks.json"))).getAsJsonArray();
            JsonObject t1 = saved.get(0).getAsJsonObject();
            assertTrue(saved.size() == 2 && t1.get("display").getAsString().equals("Renamed")
                    && saved.get(1).getAsJsonObject().get("display").getAsString().equals("Two")
                    && t1.getAsJsonArray("stages").get(0).getAsJsonObject().get("objectives").toString().equals("[{\"type\":\"visit\",\"place\":\"mill\"}]"),
                    saved.toString());

            // Deleting every task is kept through a window resize, and saved on close.
            h.run(".click Delete Task");
            h.run(".click Delete Task");
            Minecraft mc = Minecraft.getInstance();
            // The resize rebuilds the screen; the empty list must survive it and be written as []
            // when escape closes the editor.
            mc.screen.resize(mc, mc.guiWidth + 40, mc.guiHeight);
            h.run(".press escape");
            assertEquals("[]", JsonParser.parseString(Files.readString(dir.resolve("config/mamizou/tasks.json"))).toString());
        } finally {
            h.stop();
        }
    }

    @Test
    void aTasksFileThatDoesNotParseIsKeptAsideByTheFirstSave() throws Exception {
        // Unparseable text; the first save must not lose it.
        String broken = "[{\"id\":\"t1\",\"display\":\"One\",\"stages\":[}]";
        TestGame.config(dir, "tasks.json", broken);
        Host h = Host.start(dir);
        try {
            openEditor(h);
            h.run(".click New Task");
            h.run(".press ctrl+s");
            h.run(".press escape");
            // The backup holds the exact original bytes, not a reformatted copy.
            assertEquals(broken, Files.readString(dir.resolve("config/mamizou/tasks.json.bak")));
        } finally {
            h.stop();
        }
    }
}
