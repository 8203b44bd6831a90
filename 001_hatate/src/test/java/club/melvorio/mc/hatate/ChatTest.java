/*
 * Drives a test host through the chat paths. In private mode, plain chat goes only to the AI, with
 * a private echo to the sender. In public mode, chat is broadcast and only messages containing the
 * keyword reach the AI. The /publicmode subcommands switch the mode or report it. The other two
 * tests write limits into the server TOML and check when the rate-limit line appears; each test
 * starts its own host and stops it in finally.
 */
package club.melvorio.mc.hatate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** AI chat in the private and public modes, /publicmode, and the AI's rate limits. */
class ChatTest {
    /**
     * JUnit hands each test a fresh directory, so config files and saved data never carry over
     * between tests.
     */
    @TempDir
    Path dir;

    @Test
    void privateChatGoesToTheAiHiddenAndPublicChatOnlyWithTheKeyword() {
        // A null TOML writes no server config, so the defaults apply.
        Host h = TestGame.start(dir, null);
        try {
            h.run("hello");
            // Before /aikey sets anything there is no AI, so the private echo is followed by the
            // not-configured line instead of a reply.
            assertTrue(TestGame.saw(h, "[chat] §7[私密] Dev: hello") && TestGame.saw(h, "[chat] §c[小开] 未配置"), h.output().toString());
            // No "<Dev>" line means private chat was not broadcast as ordinary chat.
            assertFalse(TestGame.saw(h, "<Dev>"), h.output().toString());
            TestGame.useLocalAi(h);
            h.run("how are you");
            // The reply arrives asynchronously, so waitFor polls the output for up to 3000 ms.
            assertTrue(h.waitFor("[chat] §b[小开] §fReply #1 to \"how are you\"", 3000), h.output().toString());
            assertFalse(TestGame.saw(h, "<Dev>"), h.output().toString());

            // With no argument, /publicmode toggles, here from private to public.
            h.run("/publicmode");
            assertTrue(TestGame.saw(h, "聊天模式已切换为: 公开"), h.output().toString());
            h.run("/publicmode status");
            assertTrue(TestGame.saw(h, "当前聊天模式: 公开"), h.output().toString());
            h.run("just chatting");
            assertTrue(TestGame.saw(h, "[chat] <Dev> just chatting"), h.output().toString());
            h.run("南姬 are you there");
            assertTrue(TestGame.saw(h, "[chat] <Dev> 南姬 are you there"), h.output().toString());
            // The keyword message is both broadcast (line above) and answered by the AI.
            assertTrue(h.waitFor("[小开] §fReply #1 to \"南姬 are you there\"", 3000), h.output().toString());
            // count scans all lines printed since the start, so zero proves "just chatting" never
            // reached the AI.
            assertEquals(0, TestGame.count("to \"just chatting\""), "only chat with the keyword goes to the AI");

            // toggle and the explicit on/off print different messages, so each form is checked by
            // its own text.
            h.run("/publicmode toggle");
            assertTrue(TestGame.saw(h, "聊天模式已切换为: 私密"), h.output().toString());
            h.run("/publicmode on");
            assertTrue(TestGame.saw(h, "聊天模式已设置为: 公开"), h.output().toString());
            h.run("/publicmode off");
            assertTrue(TestGame.saw(h, "聊天模式已设置为: 私密"), h.output().toString());
            h.run("/publicmode status");
            assertTrue(TestGame.saw(h, "当前聊天模式: 私密"), h.output().toString());
        } finally {
            h.stop();
        }
    }

    /** A rejected request uses up no quota; one still waiting for its answer counts against max_concurrent. */
    @Test
    void perPlayerAndConcurrentLimits() {
        // Each player gets two AI requests per minute, and only one request may be in flight at a
        // time.
        Host h = TestGame.start(dir, "[chat]\nrate_per_player_per_minute = 2\n[ai]\nmax_concurrent = 1\n");
        try {
            TestGame.useLocalAi(h);
            h.run("one");
            // "two" is sent while "one" still awaits its answer, so the concurrent limit rejects
            // it without using quota.
            h.run("two");
            assertTrue(TestGame.saw(h, "[chat] §7[小开] 速率限制"), h.output().toString());
            assertTrue(h.waitFor("Reply #1 to \"one\"", 3000), h.output().toString());
            // "three" is the second counted request: one + three = 2, the per-minute quota.
            h.run("three");
            assertTrue(h.waitFor("Reply #1 to \"three\"", 3000), h.output().toString());
            // A third counted request in the same minute exceeds the quota of 2.
            h.run("four");
            assertTrue(TestGame.saw(h, "[chat] §7[小开] 速率限制"), h.output().toString());
        } finally {
            h.stop();
        }
    }

    @Test
    void globalLimitWithThePerPlayerLimitOff() {
        // A per-player rate of 0 turns that limit off, leaving only the global limit of two per
        // minute.
        Host h = TestGame.start(dir, "[chat]\nrate_per_player_per_minute = 0\nrate_global_per_minute = 2\n");
        try {
            TestGame.useLocalAi(h);
            h.run("one");
            assertTrue(h.waitFor("Reply #1 to \"one\"", 3000), h.output().toString());
            // Each reply is awaited before the next message, so the requests never overlap.
            h.run("two");
            assertTrue(h.waitFor("Reply #1 to \"two\"", 3000), h.output().toString());
            // The third message in the minute exceeds the global limit of 2.
            h.run("three");
            assertTrue(TestGame.saw(h, "[chat] §7[小开] 速率限制"), h.output().toString());
        } finally {
            h.stop();
        }
    }
}
