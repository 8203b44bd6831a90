package club.melvorio.mc.mamizou.voice;

import static club.melvorio.mc.mamizou.TestGame.screenShows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import club.melvorio.mc.mamizou.TestGame;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** With the VOLCENGINE provider, the dialog's Voice button turns speech into the input box's text. */
class VoiceInputTest {
    private static final String SENTENCE = "i want to buy some bread";

    @TempDir
    Path dir;

    @Test
    void spokenSentenceFillsTheInputBoxAndIsSent() throws Exception {
        // The microphone's WAV: a tenth of a second of silence, so speech starts while the server's socket is still
        // connecting (that audio must be kept), then a sentence spoken by espeak-ng; made 16 kHz mono 16-bit by sox,
        // without dither (pocketsphinx mishears speech after it).
        Path raw = dir.resolve("raw.wav"), wav = dir.resolve("speech.wav");
        exec("espeak-ng", "-v", "en-us", "-s", "140", "-w", raw.toString(), SENTENCE);
        exec("sox", "-D", raw.toString(), "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", wav.toString(), "pad", "0.1", "0");
        TestGame.config(dir, "api_config.json", """
                {"provider": "VOLCENGINE", "base_url": "%s", "api_key": "sk-local",
                 "volc_app_id": "app", "volc_token": "token", "volc_cluster": "cluster"}""".formatted(TestGame.httpBase()));

        Host h = Host.start(dir);
        try {
            TestGame.greet(h, TestGame.npc(h, null));

            // No microphone yet: the recording does not start.
            h.run(".click Voice");
            assertTrue(screenShows(h, "(录音启动失败)").contains("(录音启动失败)"), h.output().toString());

            System.setProperty("standin.mic.wav", wav.toString());
            h.run(".click Voice");
            // The silence after the sentence stops the recording; the server's transcript fills the box (a final
            // segment with one space after it).
            String out = screenShows(h, "(语音识别完成)", 30_000);
            assertTrue(out.contains("#1 EditBox \"Say something...\" value=\"" + SENTENCE + " \""), out);

            h.run(".click Send");
            assertTrue(screenShows(h, "Reply #2 to").contains("Reply #2 to \\\"i want to buy some"), h.output().toString());
        } finally {
            h.stop();
        }
    }

    private void exec(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), String.join(" ", cmd) + ": " + out);
    }
}
