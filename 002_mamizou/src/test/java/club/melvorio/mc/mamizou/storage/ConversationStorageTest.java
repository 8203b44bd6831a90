package club.melvorio.mc.mamizou.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import club.melvorio.mc.mamizou.api.model.ChatMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConversationStorageTest {
    @TempDir
    Path dir;

    @Test
    void savedConversationLoadsBackWithItsRoles() throws Exception {
        FMLPaths.setGameDir(dir);
        UUID player = UUID.randomUUID();
        ConversationStorage.save("guide", player, List.of(
                new ChatMessage(ChatMessage.Role.user, "hello"),
                new ChatMessage(ChatMessage.Role.assistant, "welcome")));

        String json = Files.readString(dir.resolve("config/mamizou/conversations/guide/" + player + ".json"));
        assertEquals(true, json.contains("\"role\": \"user\"") || json.contains("\"role\":\"user\""), json);
        List<ChatMessage> back = ConversationStorage.load("guide", player);
        assertEquals(List.of(ChatMessage.Role.user, ChatMessage.Role.assistant), back.stream().map(ChatMessage::getRole).toList());
        assertEquals("welcome", back.get(1).getContent());
    }
}
