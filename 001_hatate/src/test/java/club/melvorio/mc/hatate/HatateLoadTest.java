package club.melvorio.mc.hatate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** The host loads hatate and its commands answer. */
class HatateLoadTest {
    @TempDir
    Path dir;

    @Test
    void modLoadsAndRegionFromTwoCornersIsCreated() {
        Host h = Host.start(dir);
        try {
            h.run("/publicmode status");
            assertTrue(h.waitFor("当前聊天模式: 私密", 2000), h.output().toString());
            h.run("/tp 0 64 0");
            h.run("/airegion pos1");
            h.run("/tp 2 66 4");
            h.run("/airegion pos2");
            h.run("/airegion create plaza");
            assertTrue(h.waitFor("创建区域: plaza 体积=45", 2000), h.output().toString());
        } finally {
            h.stop();
        }
    }
}
