package club.melvorio.mc.mamizou;

import static club.melvorio.mc.mamizou.TestGame.screenShows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** Dialogue through Coze (provider COZE in the API config): the streamed answer and its follow-up questions. */
class CozeDialogueTest {
    @TempDir
    Path dir;

    @Test
    void streamedAnswerShowsWithCozeFollowUpsAsChips() {
        TestGame.config(dir, "api_config.json", "{\"provider\":\"COZE\",\"base_url\":\"" + TestGame.httpBase()
                + "\",\"api_key\":\"pat-test\",\"model\":\"bot-7431\"}");
        // With one pair the suggestion request sees only the short question below, so its questions ("What should I
        // ask after ...") differ from Coze's follow-ups, which draw on the whole conversation.
        TestGame.config(dir, "dialogue_config.json", "{\"suggestion_pairs\":1}");
        Host h = Host.start(dir);
        try {
            TestGame.talk(h, TestGame.npc(h, "monk"));
            screenShows(h, "Reply #1");
            h.run(".type #1 Who are you?");
            h.run(".press enter");
            String out = screenShows(h, "Reply #2");
            assertTrue(out.contains("Reply #2 to \\\"Who are you?"), out);
            // The separate suggestion request, sent with the question, is answered about as fast: its
            // questions must not take the place of the follow-ups that came with the reply.
            for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; h.waitFor("\u0000", 40)) {
                h.run(".screen");
                out = String.join("\n", h.output());
                assertTrue(out.contains("\"What else can you tell me about Dev要和你聊天?\"") && !out.contains("What should I ask after"), out);
            }
        } finally {
            h.stop();
        }
    }
}
