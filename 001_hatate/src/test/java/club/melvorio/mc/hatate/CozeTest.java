/*
 * Configures Coze as the provider through the TOML. It checks that /chatreset before any key
 * reports the AI as unconfigured, then sets the token, the local base address and the bot by
 * /aikey. The reply counter shows the conversation: it grows within one conversation and starts
 * again at #1 after /chatreset.
 */
package club.melvorio.mc.hatate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** Coze as the provider: one conversation per player, forgotten with /chatreset. */
class CozeTest {
    @TempDir
    Path dir;

    @Test
    void cozeKeepsOneConversationUntilChatreset() {
        Host h = TestGame.start(dir, "[ai]\nprovider = \"coze\"\n");
        try {
            h.run("/chatreset");
            assertTrue(TestGame.saw(h, "§eAI 未配置"), h.output().toString());
            h.run("/aikey set coze tok-abcdefgh");
            // The base comes from the host's local services, so requests stay inside the test.
            h.run("/aikey set coze_base " + h.game().services().cozeBase());
            h.run("/aikey set coze_bot bot-1");
            h.run("hello");
            assertTrue(h.waitFor("[小开] §fReply #1 to \"hello\"", 3000), h.output().toString());
            h.run("again");
            // #2 shows the second message joined the same conversation.
            assertTrue(h.waitFor("[小开] §fReply #2 to \"again\"", 3000), h.output().toString());
            h.run("/chatreset");
            assertTrue(TestGame.saw(h, "§a已重置 Coze 会话"), h.output().toString());
            h.run("anew");
            // Back to #1: the reset dropped the old conversation and a new one began.
            assertTrue(h.waitFor("[小开] §fReply #1 to \"anew\"", 3000), h.output().toString());
        } finally {
            h.stop();
        }
    }
}
