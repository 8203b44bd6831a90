package club.melvorio.mc.mamizou;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import club.melvorio.mc.mamizou.entity.NPCEntity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** The NPC editor (with the leaf) and the API config screen behind its API button, for an op and a non-op. */
class NpcEditorTest {
    private static final String SKIN_URL = "https://skins.example.invalid/mamizou/tanuki_leaf.png";
    private static final String TASKS = "fetch_sake_for_the_shrine,find_the_lost_leaf";

    @TempDir
    static Path dir;
    static Host h;

    @BeforeAll
    static void start() {
        TestGame.config(dir, "tasks.json", "[{\"id\":\"sake_run\",\"prerequisites\":[\"find_the_lost_leaf\",\"greet_the_tanuki_elder\"],"
                + "\"rewards\":{\"_list\":[{\"type\":\"command\",\"cmd\":\"give @p minecraft:enchanted_golden_apple 3\"}]}}]");
        // An NPC file that does not parse: the definitions in it must outlive the first save.
        TestGame.config(dir, "npcs.json", "[{\"id\":\"tanuki_elder\",\"name\":\"Elder\"},");
        h = Host.start(dir);
        h.run("/give @s mamizou:mamizous_leaf");
    }

    @AfterAll
    static void stop() {
        h.stop();
    }

    private static NPCEntity editNewNpc() {
        NPCEntity npc = TestGame.npc(h, null);
        h.run(".slot 0");
        h.run(".interact " + npc.getId());
        assertTrue(h.output().contains("[screen] NPC Editor: " + npc.getNpcId()), h.output().toString());
        return npc;
    }

    private static void replace(String box, String text) {
        h.run(".type " + box + " x");
        h.run(".press ctrl+a");
        h.run(".type " + box + " " + text);
    }

    private static String npcsJson() throws Exception {
        return Files.readString(dir.resolve("config/mamizou/npcs.json"));
    }

    @Test
    void opSavesTheDefinitionAndNameThenDeletesTheNpc() throws Exception {
        NPCEntity npc = editNewNpc();
        replace("#1", "Futatsuiwa Mamizou");
        h.run(".type #2  Answer with a sly wit.");
        h.run(".click Source: PLAYER_NAME");
        h.run(".click Source: LOCAL_FILE");
        replace("#5", SKIN_URL);
        h.run(".click STEVE");
        h.run(".type #6 " + TASKS);
        h.run(".click Save");
        assertTrue(Files.readString(dir.resolve("config/mamizou/npcs.json.bak")).contains("tanuki_elder"));

        JsonObject def = null;
        for (var e : JsonParser.parseString(npcsJson()).getAsJsonArray()) if (e.getAsJsonObject().get("id").getAsString().equals(npc.getNpcId())) def = e.getAsJsonObject();
        assertEquals("Futatsuiwa Mamizou", def.get("name").getAsString());
        assertTrue(def.get("system_prompt").getAsString().endsWith("short. Answer with a sly wit."), def.toString());
        assertEquals("{\"source_type\":\"URL\",\"value\":\"" + SKIN_URL + "\",\"model_type\":\"ALEX\"}", def.get("skin").toString());
        assertEquals("[\"fetch_sake_for_the_shrine\",\"find_the_lost_leaf\"]", def.get("associated_tasks").toString());
        h.run(".entities");
        assertTrue(h.output().contains("[entities] #" + npc.getId() + " mamizou:npc \"Futatsuiwa Mamizou\" at 2.0 64.0 0.0"), h.output().toString());

        h.run(".interact " + npc.getId());
        h.run(".screen");
        assertTrue(h.output().toString().contains("EditBox \"Skin\" value=\"" + SKIN_URL + "\""), h.output().toString());
        // A typed skin value is loaded for the live preview.
        Path png = dir.resolve("tanuki.png");
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", png.toFile());
        h.run(".click Source: URL");
        h.run(".click Source: PLAYER_NAME");
        replace("#5", png.toString());
        Path index = dir.resolve("config/mamizou/skin_cache.json");
        for (int t = 0; t < 200 && !(Files.exists(index) && Files.readString(index).contains("LOCAL_FILE|ALEX|" + png)); t++) h.waitFor("\u0000", 10);
        assertTrue(Files.exists(index) && Files.readString(index).contains("LOCAL_FILE|ALEX|" + png), "the typed skin was not loaded");
        h.run(".click Delete");
        assertFalse(npcsJson().contains(npc.getNpcId()), npcsJson());
        h.run(".entities");
        assertFalse(h.output().toString().contains("#" + npc.getId() + " "), h.output().toString());
    }

    @Test
    void nonOpSaveAndDeleteChangeNothing() throws Exception {
        NPCEntity npc = editNewNpc();
        replace("#1", "Keeper");
        h.run(".click Save");
        String before = npcsJson();
        h.run("/deop Dev");
        try {
            h.run(".interact " + npc.getId());
            replace("#1", "Thief");
            h.run(".click Save");
            h.run(".interact " + npc.getId());
            h.run(".click Delete");
            h.run(".entities");
            assertTrue(h.output().contains("[entities] #" + npc.getId() + " mamizou:npc \"Keeper\" at 2.0 64.0 0.0"), h.output().toString());
            assertEquals(before, npcsJson());
        } finally {
            h.run("/op Dev");
        }
    }

    @Test
    void apiConfigScreenFillsFromTheServerAndOnlyAnOpSaves() throws Exception {
        editNewNpc();
        h.run(".click API");
        assertTrue(h.output().contains("[screen] API Config"), h.output().toString());
        replace("#2", "http://127.0.0.1:9/ai");
        replace("#7", "sk-secret-value");
        h.run(".click Provider: OPENAI");
        h.run(".click Provider: COZE");
        // At this window size the Volcengine rows reach over the buttons: Save's top edge is clicked.
        h.run(".clickat 238 206");
        Path file = dir.resolve("config/mamizou/api_config.json");
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals("VOLCENGINE", saved.get("provider").getAsString());
        assertEquals("sk-secret-value", saved.get("api_key").getAsString());

        h.run(".click API");
        h.run(".screen");
        String out = h.output().toString();
        assertTrue(out.contains("value=\"http://127.0.0.1:9/ai\"") && out.contains("API Key (已设置)")
                && out.contains("EditBox \"API Key\" value=\"<unchanged>\"") && !out.contains("sk-secret-value"), out);
        h.run(".click Close");
        h.run(".press escape");
        TestGame.talk(h, TestGame.npc(h, "any"));
        h.run(".screen");
        assertTrue(h.output().toString().contains("Button \"Voice\" active"), "the saved provider reached the client: " + h.output());
        h.run(".press escape");

        h.run("/deop Dev");
        try {
            editNewNpc();
            h.run(".click API");
            replace("#2", "http://127.0.0.1:9/other");
            h.run(".click Save");
            h.run(".screen");
            out = h.output().toString();
            assertTrue(out.contains("Button \"Save\" inactive") && out.contains("只读") && !out.contains("EditBox \"API Key\" value=\"<unchanged>\" active visible"), out);
            // Without the secret rows the Volcengine labels still sit beside their boxes.
            assertTrue(out.contains("EditBox \"Volc AppId\" value=\"\" active visible at 186,236") && out.contains("text 20,242 \"Volc AppId:\""), out);
            assertEquals(saved, JsonParser.parseString(Files.readString(file)).getAsJsonObject());
        } finally {
            h.run(".press escape");
            h.run(".press escape");
            h.run("/op Dev");
        }
    }

    @Test
    void taskEditorKeepsLongPrerequisitesAndCommands() {
        editNewNpc();
        h.run(".click Tasks");
        h.run(".click Edit Basics");
        h.run(".screen");
        assertTrue(h.output().toString().contains("value=\"find_the_lost_leaf,greet_the_tanuki_elder\""), h.output().toString());
        h.run(".click ← Back");
        h.run(".click Rewards");
        h.run(".screen");
        assertTrue(h.output().toString().contains("EditBox \"Command\" value=\"give @p minecraft:enchanted_golden_apple 3\""), h.output().toString());
        h.run(".press escape");
    }
}
