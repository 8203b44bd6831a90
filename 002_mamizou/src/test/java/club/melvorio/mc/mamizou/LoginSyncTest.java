package club.melvorio.mc.mamizou;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import club.melvorio.mc.mamizou.storage.NPCStorage;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** At login the client gets the NPC definitions and the API provider, before any screen asks for them. */
class LoginSyncTest {
    @TempDir
    Path dir;

    @Test
    void loginSendsTheNpcDefinitionsAndTheProvider() {
        TestGame.config(dir, "api_config.json", "{\"provider\":\"VOLCENGINE\"}");
        TestGame.config(dir, "npcs.json", "[{\"id\":\"greeter\",\"name\":\"Mamizou\"}]");
        FMLPaths.setGameDir(dir);
        // The integrated client shares the server's storage: its copy is told apart by being the one the packet built.
        NPCStorage.NPCDef onDisk = NPCStorage.get("greeter");
        Host h = Host.start(dir);
        try {
            assertNotSame(onDisk, NPCStorage.get("greeter"), "no NPC definition reached the client at login");
            TestGame.talk(h, TestGame.npc(h, "greeter"));
            h.run(".screen");
            String out = h.output().toString();
            assertTrue(out.contains("\"Mamizou\"") && out.contains("Button \"Voice\" active"), out);
        } finally {
            h.stop();
        }
    }
}
