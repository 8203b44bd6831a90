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
        Host h = Host.start(dir);
        try {
            TestGame.talk(h, TestGame.npc(h, "monk"));
            screenShows(h, "Reply #1");
            h.run(".type #1 Bamboo shrine secrets?");
            h.run(".press enter");
            String out = screenShows(h, "Reply #2");
            assertTrue(out.contains("Reply #2 to \\\"Bamboo shrine secrets"), out);
            assertTrue(out.contains("\"What else can you tell me about secrets?\"") && out.contains("\"Why does Bamboo matter here?\""), out);
        } finally {
            h.stop();
        }
    }
}
