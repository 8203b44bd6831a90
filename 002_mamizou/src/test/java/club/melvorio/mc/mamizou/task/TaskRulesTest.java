/*
 * Calls `TaskManager` and `PlayerProgressStorage` directly for the host's single player to check
 * the task rules. It covers who may start which task, the order in which stages advance, and
 * reward delivery, including command filtering and dropping an item that does not fit. A final
 * test sends a `TaskSelectPacket` and checks the dialog shows the refusal. One host is started for
 * the class, after a custom objective type is registered, and `sp` and its progress are shared.
 * Each test therefore starts only its own tasks.
 */
package club.melvorio.mc.mamizou.task;

import static club.melvorio.mc.mamizou.TestGame.greet;
import static club.melvorio.mc.mamizou.TestGame.npc;
import static club.melvorio.mc.mamizou.TestGame.screenShows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import club.melvorio.mc.mamizou.network.packet.TaskSelectPacket;
import club.melvorio.mc.mamizou.storage.PlayerProgressStorage;
import club.melvorio.mc.mamizou.task.model.Task;
import club.melvorio.mc.mamizou.task.objective.DialogueObjective;
import club.melvorio.mc.mamizou.task.runtime.TaskManager;
import club.melvorio.mc.mamizou.task.runtime.TaskObjectiveRegistry;

import club.melvorio.mc.mamizou.TestGame;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** The rules the task jobs rest on: who may start what, stage order, objective types, rewards and the blacklist. */
class TaskRulesTest {
    /**
     * r_first must be completed before r_next, whose blank first-stage NPC lets any NPC start it.
     * r_stages has three stages with different objective types, and r_idle is never accepted.
     * r_pay gives 70 cobblestone, which is more than one 64-item stack, plus xp and six commands.
     * r_full gives diamonds once the inventory is full.
     */
    private static final String TASKS = """
            [
             {"id":"r_first","stages":[{"npc":"alice","objectives":[{"type":"kill","target":"minecraft:creeper"}]}]},
             {"id":"r_next","prerequisites":["r_first"],"stages":[{"npc":"","objectives":[{"type":"dialogue"}]}]},
             {"id":"r_stages","stages":[
               {"objectives":[{"type":"kill","target":"minecraft:zombie","count":2}]},
               {"npc":"","objectives":[{"type":"dialogue","npc":"carol","times":2}]},
               {"objectives":[{"type":"collect","items":[{"item":"minecraft:wheat","count":2},{"item":"minecraft:bread","count":1}]}]}]},
             {"id":"r_idle","stages":[{"objectives":[{"type":"kill","target":"minecraft:zombie"}]}]},
             {"id":"r_pay","stages":[{"objectives":[{"type":"kill","target":"minecraft:sheep"}],
               "reward":{"type":"item","item":"minecraft:cobblestone","count":70}}],
              "rewards":{"_list":[{"type":"xp","value":3},{"type":"command","cmd":"/give {player} minecraft:stick 1"},
               {"type":"command","cmd":"give {player} minecraft:cookie 1","as_player":true},{"type":"command","cmd":"kick {player}"},
               {"type":"command","cmd":"whitelist add {player}"},{"type":"command","cmd":"deop {player}","as_player":true}]}},
             {"id":"r_full","stages":[{"objectives":[{"type":"kill","target":"minecraft:cow"}],"reward":{"type":"item","item":"minecraft:diamond","count":3}}]}
            ]""";

    @TempDir
    static Path dir;
    static Host h;
    static ServerPlayer sp;

    @BeforeAll
    static void start() {
        // An extension's objective type, registered before the task system starts, leaves the
        // built-in types (every task below uses them) in place.
        TaskObjectiveRegistry.register("talk_twice", map -> new DialogueObjective(null, 2));
        TestGame.aiConfig(dir);
        TestGame.config(dir, "tasks.json", TASKS);
        h = Host.start(dir);
        // The host's one player; every helper below validates, lists or reads progress for this
        // player.
        sp = h.game().player();
    }

    @AfterAll
    static void stop() {
        h.stop();
    }

    /**
     * An empty reason means the task may start, as the assertions below use it.
     */
    private static String reason(String taskId, String npcId) {
        return TaskManager.get().validateTaskStart(sp, taskId, npcId).reason();
    }

    private static List<String> offered(String npcId) {
        return TaskManager.get().getAvailableTasksForNpc(sp, npcId).stream().map((Task t) -> t.id).toList();
    }

    /**
     * Reads the player's stored data afresh on each call, so every assertion sees the progress at
     * that moment.
     */
    private static PlayerProgressStorage.Data progress() {
        return PlayerProgressStorage.get(sp);
    }

    @Test
    void startNeedsTheFirstStagesNpcThePrerequisitesAndNoEarlierStart() {
        assertEquals("Task not found", reason("ghost", "alice"));
        // r_first must start at alice, its first stage's NPC, so bob is refused.
        assertEquals("First stage NPC mismatch", reason("r_first", "bob"));
        // For r_next the missing prerequisite is the reason given; its blank first-stage NPC does
        // not refuse bob.
        assertEquals("Missing prerequisites: r_first", reason("r_next", "bob"));
        assertTrue(!offered("bob").contains("r_first") && !offered("bob").contains("r_next"), offered("bob").toString());
        assertEquals("", reason("r_first", "alice"));
        // Starts the task directly in storage, without a dialog, so that the next checks see it
        // active.
        PlayerProgressStorage.startTask(sp.getUUID(), "r_first");
        assertEquals("Task already active", reason("r_first", "alice"));
        assertFalse(offered("alice").contains("r_first"));
        // The creeper kill meets r_first's only objective, so the task completes and r_next's
        // prerequisite is met.
        h.run(".kill minecraft:creeper");
        assertEquals("Task already completed", reason("r_first", "alice"));
        // A blank first-stage NPC, as the editor saves it, is any NPC.
        assertEquals("", reason("r_next", "bob"));
        assertTrue(offered("bob").contains("r_next"), offered("bob").toString());
    }

    @Test
    void eachStageAdvancesOnlyOnItsOwnObjectives() {
        PlayerProgressStorage.startTask(sp.getUUID(), "r_stages");
        // Talking to carol during stage 0 must not count toward stage 1's dialogue objective.
        TaskManager.get().onDialogueInteraction(sp, "carol");
        h.run(".kill minecraft:skeleton");
        h.run(".kill minecraft:zombie");
        // Neither the skeleton nor the first zombie finishes stage 0, which needs two zombies.
        assertEquals(0, progress().activeStages.get("r_stages"));
        h.run(".kill minecraft:zombie");
        assertEquals(1, progress().activeStages.get("r_stages"), "two zombies finish the first stage");
        TaskManager.get().onDialogueInteraction(sp, "bob");
        TaskManager.get().onDialogueInteraction(sp, "carol");
        // Bob is not the objective's NPC, and one talk with carol is less than its `times` of 2.
        assertEquals(1, progress().activeStages.get("r_stages"), "the objective's NPC, twice, and only in its own stage");
        TaskManager.get().onDialogueInteraction(sp, "carol");
        assertEquals(2, progress().activeStages.get("r_stages"));
        h.run(".pickup minecraft:wheat 2");
        // Two wheat alone leave the collect objective unmet because it also needs one bread.
        assertFalse(progress().completedTasks.contains("r_stages"));
        h.run(".craft minecraft:bread 1");
        assertTrue(progress().completedTasks.contains("r_stages"), "every item of the collect objective is held");
        // r_idle's zombie kills happened above, yet it gains neither a stage nor completion
        // because it was never started.
        assertFalse(progress().activeStages.containsKey("r_idle") || progress().completedTasks.contains("r_idle"),
                "a task not accepted makes no progress");
    }

    @Test
    void rewardsSplitStacksRunCommandsAsServerOrPlayerAndDropBlacklistedOnes() {
        PlayerProgressStorage.startTask(sp.getUUID(), "r_pay");
        h.run(".kill minecraft:sheep");
        String out = h.output().toString();
        // The stick's give shows as server output and the cookie's as chat, telling a server-run
        // command from one run as the player.
        assertTrue(out.contains("[server] Gave 1 [minecraft:stick] to Dev") && out.contains("[chat] Gave 1 [minecraft:cookie] to Dev"), out);
        // The test takes the absence of this marker in the output as proof that the kick and
        // whitelist commands never ran.
        assertFalse(out.contains("Dev<--[HERE]"), "kick and whitelist were never run: " + out);
        h.run(".status");
        out = h.output().toString();
        // The 70 cobblestone land as one stack of 64 and one of 6. The xp reward shows as total 3,
        // and the player still has permission level 4 after the deop reward.
        assertTrue(out.contains("=64 minecraft:cobblestone") && out.contains("=6 minecraft:cobblestone")
                && out.contains("(total 3)") && out.contains("permission 4"), out);
    }

    @Test
    void anItemRewardThatDoesNotFitIsDroppedAtThePlayersFeet() {
        // 2304 dirt is 36 stacks of 64, enough to fill every main inventory slot so the diamond
        // reward cannot fit.
        h.run(".pickup minecraft:dirt 2304");
        PlayerProgressStorage.startTask(sp.getUUID(), "r_full");
        h.run(".kill minecraft:cow");
        h.run(".entities");
        String out = h.output().toString();
        var inv = sp.getInventory().items;
        // The dirt is cleared before asserting, so a failure here still leaves room in the
        // inventory for the later tests.
        for (int i = 0; i < inv.size(); i++) if (inv.get(i).toString().endsWith("minecraft:dirt")) inv.set(i, ItemStack.EMPTY);
        // The diamonds appear as a dropped item entity instead of in the inventory.
        assertTrue(out.contains("minecraft:item \"3 minecraft:diamond\""), out);
    }

    @Test
    void aTaskThatCannotStartIsRefusedInTheDialogWithTheReason() {
        greet(h, npc(h, "dora"));
        // Sends the packet a task chip would send, but for a task id that does not exist, so the
        // server must refuse it.
        PacketDistributor.sendToServer(new TaskSelectPacket("dora", "ghost"));
        assertTrue(screenShows(h, "Task not found").contains("\"Task not found\""), h.output().toString());
        h.run(".press escape");
    }
}
