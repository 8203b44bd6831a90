/*
 * Reads, writes and deletes one JSON array of chat messages per NPC and player pair, at the path
 * ConfigPaths.conversations gives for that pair. Nothing is cached, so each call goes to disk, and
 * read, write and delete errors are swallowed.
 */
package club.melvorio.mc.mamizou.storage;

import club.melvorio.mc.mamizou.api.model.ChatMessage;
import club.melvorio.mc.mamizou.util.ConfigPaths;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Persist conversation history per player and NPC. */
public final class ConversationStorage {
    private ConversationStorage() {}

    public static List<ChatMessage> load(String npcId, UUID player) {
        Path path = ConfigPaths.conversations(npcId, player);
        if (Files.exists(path)) {
            try (Reader r = Files.newBufferedReader(path)) {
                // A file holding JSON null gives a null array, which becomes an empty list; a file
                // that fails to read or parse falls through to the empty list below.
                ChatMessage[] arr = JsonUtils.GSON.fromJson(r, ChatMessage[].class);
                List<ChatMessage> list = new ArrayList<>();
                if (arr != null) for (ChatMessage m : arr) list.add(m);
                return list;
            } catch (Exception ignored) {}
        }
        return new ArrayList<>();
    }

    public static void save(String npcId, UUID player, List<ChatMessage> history) {
        Path path = ConfigPaths.conversations(npcId, player);
        try (Writer w = Files.newBufferedWriter(path)) {
            JsonUtils.GSON.toJson(history, w);
        } catch (Exception ignored) {}
    }

    public static void delete(String npcId, UUID player) {
        Path path = ConfigPaths.conversations(npcId, player);
        try { Files.deleteIfExists(path); } catch (Exception ignored) {}
    }
}
