/*
 * Common contract that AIManager drives: isConfigured gates requests, non-CozeClient
 * implementations get beforePlayerRequest right before sendChat, and shutdown runs before a client
 * is replaced.
 */
package club.melvorio.mc.hatate.ai;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;

/**
 * AI 客户端接口
 * 统一不同厂商实现
 */
public interface AIClient {
    CompletableFuture<ChatResponse> sendChat(List<ChatMessage> messages);
    CompletableFuture<Boolean> test();
    String provider();
    boolean isConfigured();
    void shutdown();

    /**
     * 在向 AI 发送对话前调用，提供发送该请求的玩家。
     * 实现可选择在内部存储当前请求的玩家以便用于构造调用参数。
     */
    default void beforePlayerRequest(ServerPlayer player) {
        // 默认不做任何处理
    }
}
