package club.melvorio.mc.mamizou;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** The host loads mamizou and its NPC can be summoned. */
class MamizouLoadTest {
    @TempDir
    Path dir;

    @Test
    void npcIsSummoned() {
        Host h = Host.start(dir);
        try {
            h.run("/summon mamizou:npc");
            h.run(".entities");
            assertTrue(h.waitFor("mamizou:npc", 2000), h.output().toString());
        } finally {
            h.stop();
        }
    }
}
