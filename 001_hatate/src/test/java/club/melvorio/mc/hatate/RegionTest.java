/*
 * The first test selects corners with the geta (a hit sets pos1, using it on a block sets pos2)
 * and creates a region. It checks that names clash regardless of case, sets a question, and checks
 * info, list and the saved JSON. After /deop it checks that geta selection and the management
 * commands are refused while info still works. The second test uses a one-second cooldown to check
 * filled placeholders, the default prompt for a region without a question, and that the
 * introduction returns once the cooldown expires.
 */
package club.melvorio.mc.hatate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** Regions: corners with the geta, the /airegion commands, and the AI's introduction on entering one. */
class RegionTest {
    @TempDir
    Path dir;

    @Test
    void getaCornersMakeARegionThatTheCommandsShowAndSave() {
        Host h = TestGame.start(dir, null);
        try {
            h.run("/give Dev hatate:geta");
            h.run(".slot 1");
            h.run(".hit 10 64 10");
            assertTrue(TestGame.saw(h, "[木屐] 已设置 pos1 (10, 64, 10)"), h.output().toString());
            h.run(".useon 12 66 13");
            assertTrue(TestGame.saw(h, "[木屐] 已设置 pos2 (12, 66, 13)"), h.output().toString());
            h.run("/airegion create Garden");
            // Inclusive corners 10..12, 64..66 and 10..13 give 3×3×4 = 36.
            assertTrue(TestGame.saw(h, "创建区域: Garden 体积=36"), h.output().toString());
            // "garden" is refused as existing, so names compare without case, as the info lookup
            // by "garden" below also shows.
            h.run("/airegion create garden");
            assertTrue(TestGame.saw(h, "区域已存在: garden"), h.output().toString());
            h.run("/airegion set Garden Mind the koi");
            assertTrue(TestGame.saw(h, "已设置区域问题: Garden"), h.output().toString());
            h.run("/airegion info garden");
            assertTrue(TestGame.saw(h, "区域 Garden 维度=minecraft:overworld 体积=36 问题=Mind the koi 边界=(10,64,10 -> 12,66,13)"),
                    h.output().toString());
            h.run("/airegion list");
            assertTrue(TestGame.saw(h, "- Garden (minecraft:overworld) vol=36 问题=有"), h.output().toString());
            String saved = TestGame.read(dir.resolve("hatate_data/regions.json"));
            // The saved JSON keeps the name as typed, "Garden", and the question.
            assertTrue(saved.contains("\"name\": \"Garden\"") && saved.contains("\"question\": \"Mind the koi\""), saved);

            h.run("/deop Dev"); // only operators select with the geta and manage regions
            h.run(".hit 20 64 20");
            // saw only looks at output since the last run, so this checks the .hit alone set no
            // pos1.
            assertFalse(TestGame.saw(h, "pos1"), h.output().toString());
            h.run("/airegion test");
            assertFalse(TestGame.saw(h, "测试 AI provider"), h.output().toString());
            // A non-operator's set must change nothing; the info below still shows the old
            // question.
            h.run("/airegion set Garden Feed the koi");
            h.run("/airegion info Garden"); // still open to every player
            assertTrue(TestGame.saw(h, "问题=Mind the koi"), h.output().toString());
        } finally {
            h.stop();
        }
    }

    @Test
    void enteringARegionBringsTheFilledIntroductionOncePerCooldown() throws Exception {
        // A one-second cooldown lets the test wait it out with a short sleep.
        Host h = TestGame.start(dir, "[regions]\nenter_cooldown_seconds = 1\n");
        try {
            TestGame.useLocalAi(h);
            TestGame.region(h, "Garden", "10 64 10", "12 66 13");
            assertTrue(TestGame.saw(h, "创建区域: Garden 体积=36"), h.output().toString()); // corners by command
            // {player} and {region} are filled in, giving "Hi Dev, welcome to Garden" below.
            h.run("/airegion set Garden Hi {player}, welcome to {region}");
            TestGame.region(h, "Pond", "20 64 20", "22 66 22");
            h.run("/tp 11 64 11");
            assertTrue(h.waitFor("[小开] §fReply #1 to \"Hi Dev, welcome to Garden\"", 3000), h.output().toString());
            h.run("/tp 0 64 0");
            h.ticks(1);
            // Re-entering Garden within the second brings no new introduction; the count below
            // confirms just one.
            h.run("/tp 11 64 11");
            h.ticks(1);
            h.run("/tp 21 64 21");
            // Pond has no question set, so the default introduction prompt is sent.
            assertTrue(h.waitFor("[小开] §fReply #1 to \"玩家 Dev 进入了区域 Pond，请做一个简短中文介绍。\"", 3000), h.output().toString());
            assertEquals(1, TestGame.count("Reply #1 to \"Hi Dev, welcome to Garden\""), "Garden was on cooldown");
            // Sleeping one second lets Garden's cooldown expire, so the next entry introduces it
            // again.
            Thread.sleep(1000);
            h.run("/tp 11 64 11");
            assertTrue(h.waitFor("[小开] §fReply #1 to \"Hi Dev, welcome to Garden\"", 3000), h.output().toString());
        } finally {
            h.stop();
        }
    }
}
