/*
 * Runs the host twice over the same directory. The first run sets up the AI, a region and public
 * mode, then enters and photographs the region to start its cooldowns, and waits for the auto-save
 * that writes the JSON files. The second run checks the login welcome, the region list and the
 * mode. It also checks that both the commentary and the entry introduction are still on cooldown.
 */
package club.melvorio.mc.hatate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** What the game keeps across a restart, and the AI's welcome at login. */
class PersistenceTest {
    @TempDir
    Path dir;

    @Test
    void regionsModesCooldownsAndSecretsOutliveARestartAndTheAiWelcomes() {
        Host h = TestGame.start(dir, null);
        try {
            TestGame.useLocalAi(h);
            // Corners 0..4, 64..66 and 10..14 are inclusive: 5×3×5 = 75, the vol= the list shows
            // after the restart.
            TestGame.region(h, "plaza", "0 64 10", "4 66 14");
            h.run("/publicmode on");
            h.run("/tp 2 64 12");
            assertTrue(h.waitFor("进入了区域 plaza", 3000), h.output().toString());
            h.run("/tp 0.5 64 0.5");
            h.run(".use");
            // Hitting a block inside plaza photographs the region, which starts the commentary
            // cooldown the second run must still see.
            h.run(".hit 2 65 10");
            assertTrue(h.waitFor("拍摄了区域 plaza", 3000), h.output().toString());
            assertTrue(h.waitFor("[screen] 明信片", 3000), h.output().toString());
            h.run(".click Exit");
            h.run(".slot 1");
            // 6000 ticks at 20 per second is 300 s, one auto-save interval, after which the files
            // below exist.
            h.ticks(6000); // the auto-save, every 5 minutes
            assertTrue(TestGame.read(dir.resolve("hatate_data/player_modes.json")).contains(": true"));
            assertTrue(TestGame.read(dir.resolve("hatate_data/player_region_cooldowns.json")).contains("\"plaza\""));
        } finally {
            h.stop();
        }

        // Starting on the same directory reloads the saved files, and the port system property is
        // still set, so the AI address saved by /aikey still answers.
        h = TestGame.start(dir, null);
        try {
            // The welcome reaches the AI with no /aikey in this run, so the key saved in the first
            // run was loaded again.
            assertTrue(h.waitFor("[小开] §fReply #1 to \"欢迎玩家 Dev 进入服务器，请用一句亲切可爱的中文欢迎语。\"", 3000), h.output().toString());
            h.run("/airegion list");
            assertTrue(TestGame.saw(h, "- plaza (minecraft:overworld) vol=75"), h.output().toString());
            h.run("/publicmode status");
            assertTrue(TestGame.saw(h, "当前聊天模式: 公开"), h.output().toString());
            h.run(".use");
            h.run(".hit 2 65 10");
            // Same block as before: the commentary cooldown survived the restart, so only the
            // screenshot is made.
            assertTrue(TestGame.saw(h, "Commentary on cooldown; only screenshot generated"), h.output().toString());
            assertTrue(h.waitFor("[screen] 明信片", 3000), h.output().toString());
            h.run(".click Exit");
            h.run("/tp 2 64 12");
            // One tick lets the host notice the player inside plaza before the chat line is sent.
            h.ticks(1);
            h.run("南姬 are you there");
            assertTrue(h.waitFor("Reply #1 to \"南姬 are you there\"", 3000), h.output().toString());
            // Zero means entering plaza in this run brought no introduction, since its cooldown
            // was restored.
            assertEquals(0, TestGame.count("进入了区域 plaza"), "plaza's cooldown outlived the restart");
        } finally {
            h.stop();
        }
    }
}
