package club.melvorio.mc.mamizou.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** With the VOLCENGINE provider, the dialog's Voice button turns speech into the input box's text. */
class VoiceInputTest {
    @TempDir
    Path dir;

    @Test
    void spokenSentenceFillsTheInputBoxAndIsSent() throws Exception {
        // The microphone's WAV: a sentence spoken by espeak-ng, made 16 kHz mono 16-bit by sox.
        Path raw = dir.resolve("raw.wav"), wav = dir.resolve("speech.wav");
        exec("espeak-ng", "-v", "en-us", "-s", "140", "-w", raw.toString(), "i want to buy some bread");
        exec("sox", raw.toString(), "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", wav.toString());
        // The saved config points the chat at the local AI service, whose port is chosen here.
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        System.setProperty("standin.http.port", String.valueOf(port));
        Path cfg = dir.resolve("config/mamizou/api_config.json");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, """
                {"provider": "VOLCENGINE", "base_url": "http://127.0.0.1:%d", "api_key": "sk-local",
                 "volc_app_id": "app", "volc_token": "token", "volc_cluster": "cluster"}""".formatted(port));

        Host h = Host.start(dir);
        try {
            h.run("/summon mamizou:npc");
            h.run(".entities");
            Matcher npc = Pattern.compile("#(\\d+) mamizou:npc").matcher(String.join("\n", h.output()));
            assertTrue(npc.find(), h.output().toString());
            h.run(".interact " + npc.group(1));
            assertTrue(screenShows(h, "Reply #1", 10_000), h.output().toString());

            // No microphone yet: the recording does not start.
            h.run(".click Voice");
            assertTrue(screenShows(h, "(录音启动失败)", 2000), h.output().toString());

            System.setProperty("standin.mic.wav", wav.toString());
            h.run(".click Voice");
            // The silence after the sentence stops the recording; the server's transcript fills the box.
            assertTrue(screenShows(h, "(语音识别完成)", 30_000), h.output().toString());
            Matcher box = Pattern.compile("#1 EditBox .* value=\"([^\"]*)\"").matcher(String.join("\n", h.output()));
            assertTrue(box.find() && !box.group(1).isBlank(), h.output().toString());

            h.run(".click Send");
            assertTrue(screenShows(h, "Reply #2 to", 10_000), h.output().toString());
        } finally {
            h.stop();
        }
    }

    /** Prints the screen until a line of it contains the text, ticking in between. */
    private static boolean screenShows(Host h, String text, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            h.run(".screen");
            if (h.waitFor(text, 200)) return true;
        } while (System.currentTimeMillis() < end);
        return false;
    }

    private void exec(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), String.join(" ", cmd) + ": " + out);
    }
}
