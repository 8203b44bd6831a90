package club.melvorio.mc.mamizou;

import static club.melvorio.mc.mamizou.TestGame.npc;
import static club.melvorio.mc.mamizou.TestGame.screenShows;
import static club.melvorio.mc.mamizou.TestGame.talk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import club.melvorio.mc.mamizou.client.gui.DialogScreen;
import club.melvorio.mc.mamizou.entity.NPCEntity;
import club.melvorio.mc.mamizou.network.packet.ResetConversationPacket;
import club.melvorio.mc.mamizou.network.packet.SuggestedQuestionsPacket;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** NPCs and their dialogue through the OpenAI-compatible local AI, one game for the class. */
class NpcDialogueTest {
    private static final String PROMPT = "You are Mamizou, a tanuki.";

    @TempDir
    static Path dir;
    static Host h;

    @BeforeAll
    static void start() {
        TestGame.config(dir, "api_config.json", "{\"provider\":\"OPENAI\",\"base_url\":\"" + TestGame.httpBase() + "\",\"api_key\":\"sk-test\"}");
        TestGame.config(dir, "npcs.json", "[{\"id\":\"greeter\",\"name\":\"Mamizou\"},{\"id\":\"sage\",\"system_prompt\":\"" + PROMPT + "\"}]");
        h = Host.start(dir);
    }

    @AfterAll
    static void stop() {
        h.stop();
    }

    @Test
    void npcShowsItsNameOpensTheDialogAndWithTheLeafTheEditor() {
        NPCEntity npc = npc(h, "greeter");
        h.run(".entities");
        assertTrue(h.output().toString().contains("mamizou:npc \"Mamizou\""), h.output().toString());
        talk(h, npc);
        assertTrue(h.output().contains("[screen] Talking with greeter"), h.output().toString());
        h.run(".press escape");
        h.run("/give @s mamizou:mamizous_leaf");
        h.run(".slot 0");
        h.run(".interact " + npc.getId());
        assertTrue(h.output().contains("[screen] NPC Editor: greeter"), h.output().toString());
        h.run(".press escape");
    }

    @Test
    void dialogueGreetsAnswersSavesWithThePromptFirstAndContinues() throws Exception {
        NPCEntity npc = npc(h, "sage");
        talk(h, npc);
        String out = screenShows(h, "Reply #1");
        assertTrue(out.contains("Reply #1 to \\\"Dev要和你聊天"), out);
        h.run(".type #1 Where is the market?");
        h.run(".press enter");
        out = screenShows(h, "Reply #2");
        assertTrue(out.contains("Reply #2 to \\\"Where is the market?"), out);

        Path saved = dir.resolve("config/mamizou/conversations/sage/" + h.game().player().getUUID() + ".json");
        JsonArray msgs = JsonParser.parseString(Files.readString(saved)).getAsJsonArray();
        assertEquals(List.of("system", "user", "assistant", "user", "assistant"),
                msgs.asList().stream().map(m -> m.getAsJsonObject().get("role").getAsString()).toList(), msgs.toString());
        assertEquals(PROMPT, msgs.get(0).getAsJsonObject().get("content").getAsString());
        assertTrue(msgs.get(4).toString().contains("after a system prompt of " + PROMPT.length() + " characters"), msgs.toString());

        h.run(".press escape");
        talk(h, npc);
        out = screenShows(h, "Reply #3");
        assertTrue(out.contains("Reply #3 to"), "the next open continues the saved conversation: " + out);
        h.run(".press escape");
    }

    @Test
    void aiSuggestionsShowUnderTheReplyEvenWhenLateAndAClickSendsOne() {
        NPCEntity npc = npc(h, "quiz");
        talk(h, npc);
        screenShows(h, "Reply #1");
        h.run(".type #1 Where do tanuki hide their sake?");
        h.run(".press enter");
        String out = screenShows(h, "What else can you tell me about tanuki?");
        assertTrue(out.contains("text 26,185 \"What else can you tell me about tanuki?\""), out);

        // Questions that arrive after their reply is on screen are shown; those of an older request are not.
        PacketDistributor.sendToPlayer(h.game().player(), new SuggestedQuestionsPacket("quiz", List.of("Old one?", "Old two?", "Old three?"), 1));
        PacketDistributor.sendToPlayer(h.game().player(), new SuggestedQuestionsPacket("quiz", List.of("Is sake sweet?", "Who brews it?", "Where is it kept?"), 2));
        h.run(".screen");
        out = h.output().toString();
        assertTrue(out.contains("text 26,185 \"Is sake sweet?\"") && !out.contains("Old one?"), out);

        h.run(".clickat 30 190");
        out = screenShows(h, "Reply #3");
        assertTrue(out.contains("Reply #3 to \\\"Is sake sweet?"), out);
        h.run(".press escape");
    }

    @Test
    void cancelWhileWaitingShowsCanceledAndSwallowsTheLateReply() {
        NPCEntity npc = npc(h, "shy");
        talk(h, npc);
        h.run(".click Cancel");
        h.waitFor("\u0000", 500);
        h.run(".type #1 Still there?");
        h.run(".press enter");
        String out = screenShows(h, "Reply #2");
        assertTrue(out.contains("\"(canceled)\"") && out.contains("Reply #2 to \\\"Still there?"), out);
        assertFalse(out.contains("Reply #1") || out.indexOf("\"(canceled)\"") != out.lastIndexOf("\"(canceled)\""), out);
        h.run(".press escape");
    }

    @Test
    void historyShowsTheServerLinesCopiesThemAndResetStartsAfresh() {
        NPCEntity npc = npc(h, "scribe");
        talk(h, npc);
        screenShows(h, "Reply #1");
        h.run(".type #1 Remember the red lantern");
        h.run(".press enter");
        screenShows(h, "Reply #2");
        h.run(".click History");
        assertTrue(h.output().contains("[screen] Dialog History: scribe"), h.output().toString());
        h.run(".screen");
        String out = h.output().toString();
        assertTrue(out.contains("\"You: Remember the red lantern\"") && out.contains("scribe: Reply #2")
                && !out.contains("(connecting...)") && !out.contains("You: Dev要和你聊天"), out);

        h.run(".click CopyAll");
        String copied = Minecraft.getInstance().keyboardHandler.getClipboard();
        assertTrue(copied.startsWith("scribe: Reply #1") && copied.contains("You: Remember the red lantern\n"), copied);

        Path saved = dir.resolve("config/mamizou/conversations/scribe/" + h.game().player().getUUID() + ".json");
        h.run(".click Reset");
        assertFalse(Files.exists(saved));
        // Escape and the Close button both go back to the dialog, and its closing lifts the blur override.
        h.run(".press escape");
        assertTrue(Minecraft.getInstance().screen instanceof DialogScreen, h.output().toString());
        h.run(".click History");
        h.run(".click Close");
        h.run(".press escape");
        assertEquals(1.0, Minecraft.getInstance().options.screenEffectScale().get());
        talk(h, npc);
        out = screenShows(h, "Reply #1");
        assertTrue(out.contains("Reply #1 to"), "after a reset the next open starts afresh: " + out);

        // A reset while a reply is on its way is not undone when the reply comes.
        h.run(".type #1 Forget the lantern");
        h.run(".press enter");
        PacketDistributor.sendToServer(new ResetConversationPacket("scribe"));
        screenShows(h, "Reply #2");
        assertFalse(Files.exists(saved), "the late reply saved the old conversation again");
        h.run(".press escape");
    }
}
