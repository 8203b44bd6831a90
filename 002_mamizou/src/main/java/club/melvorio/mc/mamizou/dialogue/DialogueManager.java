package club.melvorio.mc.mamizou.dialogue;

import club.melvorio.mc.mamizou.api.model.ChatMessage;
import club.melvorio.mc.mamizou.dialogue.api.DialogueEngines;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * 已弃用的静态对话引擎调度器：内部代理到 dialogue.api.DialogueEngines。
 * @deprecated 请改用 club.melvorio.mc.mamizou.dialogue.api.DialogueEngines
 */
@Deprecated
public final class DialogueManager {
    private DialogueManager() {}

    /**
     * Always returns an immutable empty list and ignores all arguments.
     */
    public static List<ChatMessage> initConversation(String npcId, UUID playerUuid, String systemPrompt) {
        // 旧接口忽略系统提示，返回空列表
        return List.of();
    }

    public static void registerNewRequest(String npcId, UUID player, int requestId) {
        // no-op
    }

    public static void cancelRequest(String npcId, UUID player, int requestId) {
        DialogueEngines.get().cancel(npcId, player, requestId);
    }

    public static CompletableFuture<Void> sendAndSaveAsync(String npcId,
                                                           UUID playerUuid,
                                                           List<ChatMessage> historyIgnored,
                                                           String playerMessage,
                                                           int requestId) {
        // The passed history is ignored and systemPrompt is null; the returned future is already
        // complete, so it does not signal when a reply arrives.
        DialogueEngines.get().submit(npcId, playerUuid, playerMessage, requestId, null);
        // 返回已完成的占位 Future 以保持签名兼容
        return CompletableFuture.completedFuture(null);
    }

    public static CompletableFuture<List<String>> requestSuggestionsAsync(String npcId,
                                                                          UUID playerUuid,
                                                                          String systemPrompt,
                                                                          String lastUserMessage) {
        // Arguments are reordered to the engine's lastUserMessage-then-systemPrompt order;
        // relatedRequestId is passed as -1.
        return DialogueEngines.get().requestSuggestions(npcId, playerUuid, lastUserMessage, systemPrompt, -1);
    }
}
