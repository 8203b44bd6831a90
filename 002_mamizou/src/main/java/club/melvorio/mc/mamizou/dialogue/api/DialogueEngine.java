/*
 * Contract for the lifecycle of dialogue requests keyed by NPC id and player. It covers
 * submitting, cancelling and resetting requests, plus asynchronously producing a list of reply
 * suggestions.
 */
package club.melvorio.mc.mamizou.dialogue.api;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** 核心对话调度接口（请求生命周期 + 建议生成） */
public interface DialogueEngine {
    /**
     * Returns a handle recording the NPC, player, request id and creation time.
     */
    DialogueRequestHandle submit(String npcId, UUID player, String message, int requestId, String systemPrompt);
    boolean cancel(String npcId, UUID player, int requestId);
    CompletableFuture<List<String>> requestSuggestions(String npcId, UUID player, String lastUserMessage, String systemPrompt, int relatedRequestId);
    void reset(String npcId, UUID player);
    /** The latest request id submitted for the pair, 0 when none. */
    int latestRequestId(String npcId, UUID player);
}
