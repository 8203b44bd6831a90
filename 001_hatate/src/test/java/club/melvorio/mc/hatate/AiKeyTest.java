/*
 * Exercises the /aikey command end to end: its usage line, a failing /airegion test before an AI
 * is reachable, saving a setting with a reload message, a successful test of both providers, and
 * that the settings written to ai_secrets.json survive a restart, are shown masked, and still
 * answer chat.
 */
package club.melvorio.mc.hatate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** /aikey and /airegion test: the AI's settings, shown masked, tested, saved and loaded at the next start. */
class AiKeyTest {
    @TempDir
    Path dir;

    @Test
    void aikeySetsShowsTestsAndKeepsTheSecretsAcrossARestart() {
        Host h = TestGame.start(dir, null);
        try {
            h.run("/aikey");
            assertTrue(TestGame.saw(h, "/aikey show | set openai <key> | set openai_base <url>"), h.output().toString());
            h.run("/airegion test");
            // Before useLocalAi, the configured provider cannot answer, so the test result is
            // failure.
            assertTrue(h.waitFor("测试结果: 失败", 3000), h.output().toString());
            TestGame.useLocalAi(h);
            h.run("/aikey set openai_model stand-in-model");
            assertTrue(TestGame.saw(h, "§a已保存并重载 AI 客户端"), h.output().toString());
            h.run("/aikey set coze tok-abcdefgh");
            h.run("/aikey set coze_base " + h.game().services().cozeBase());
            h.run("/aikey set coze_bot bot-1");
            h.run("/aikey set coze_user user-1");
            h.run("/aikey test");
            assertTrue(h.waitFor("测试结果: 成功", 3000), h.output().toString());
            h.run("/airegion test");
            assertTrue(h.waitFor("测试结果: 成功", 3000), h.output().toString());
            h.run("/chatreset"); // the provider is openai
            assertTrue(TestGame.saw(h, "§e当前提供商无独立会话需要重置"), h.output().toString());
        } finally {
            h.stop();
        }
        String saved = TestGame.read(dir.resolve("hatate_data/ai_secrets.json"));
        // The file is matched as text, so the expected form is "name": "value" with a space after
        // the colon; the OpenAI key checked is one this test never types itself.
        assertTrue(saved.contains("\"openaiKey\": \"sk-test-123456\"") && saved.contains("\"cozeBotId\": \"bot-1\""), saved);

        h = TestGame.start(dir, null);
        try {
            h.run("/aikey show");
            // Secrets are masked as their first three characters, *** and their last three:
            // "sk-test-123456" shows as "sk-***456" and "tok-abcdefgh" as "tok***fgh"; bases,
            // model, bot and user ids are shown in full.
            for (String line : new String[] {"OpenAI Key: sk-***456", "OpenAI Base: " + h.game().services().openAiEndpoint(),
                    "OpenAI Model: stand-in-model", "Coze Token: tok***fgh", "Coze Base: " + h.game().services().cozeBase(),
                    "Coze Bot: bot-1", "Coze User: user-1"}) {
                assertTrue(TestGame.saw(h, "[chat] " + line), line + " in " + h.output());
            }
            h.run("still there?");
            // After the restart a plain chat line still reaches the AI, and its reply is numbered
            // 1.
            assertTrue(h.waitFor("Reply #1 to \"still there?\"", 3000), h.output().toString());
        } finally {
            h.stop();
        }
    }
}
