/*
 * Turns player events into chat requests for the configured provider and delivers the replies in
 * game. Each trigger checks isConfigured and its own config switch, then must pass allow, which
 * applies a concurrency cap and one-minute sliding-window limits per player and overall. It then
 * sends one system prompt plus one user message through dispatch or, for region descriptions,
 * straight to the client. reloadClient replaces the single client field, and inFlight counts
 * requests between sending and completion to feed the concurrency cap.
 */
package club.melvorio.mc.hatate.ai;

import club.melvorio.mc.hatate.HatateMod;
import club.melvorio.mc.hatate.config.HatateServerConfig;
import club.melvorio.mc.hatate.data.Region;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * AI 核心管理类
 * 行为:
 * - 统一调用（支持多 provider）
 * - 频率限制 / 并发控制
 * - 根据配置生成系统/用户提示
 */
public class AIManager {
    private final HatateMod mod;
    /**
     * Send times in milliseconds for each player UUID, oldest first; a player's deque is created
     * on their first request and afterwards only trimmed.
     */
    private final Map<UUID, Deque<Long>> perPlayer = new ConcurrentHashMap<>();
    /**
     * Send times across all players, oldest first, trimmed the same way as the per-player deques.
     */
    private final Deque<Long> global = new ArrayDeque<>();
    private AIClient client;
    /**
     * Requests sent and not yet completed, raised before each send and lowered in the completion
     * callback.
     */
    private final AtomicInteger inFlight = new AtomicInteger();

    public AIManager(HatateMod mod) {
        this.mod = mod;
        // 客户端延迟到首次使用/显式 reload 时创建，避免构造时读取配置异常
    }

    /** 根据当前配置重建客户端实例（线程安全调用方需自行保证在主线程或同步语境）。 */
    public void reloadClient() {
        if (client != null) {
            client.shutdown();
        }
        // Lowercasing with Locale.ROOT makes "COZE" select CozeClient too, and every other value,
        // listed or not, gets OpenAIClient. The new client receives the AISecrets instance the mod
        // holds at this moment.
        String provider = HatateServerConfig.AI_PROVIDER.get().toLowerCase(Locale.ROOT);
        AISecrets secrets = mod.getAiSecrets();
        switch (provider) {
            case "coze" -> client = new CozeClient(secrets);
            case "openai", "generic", "openai_compat" -> client = new OpenAIClient(secrets);
            default -> client = new OpenAIClient(secrets);
        }
        HatateMod.getLogger().info("[Hatate] AI provider: " + client.provider() + " (configured=" + client.isConfigured() + ")");
    }

    /**
     * 提供一个可在外部安全调用的初始化方法：首次创建客户端。
     * 若已经创建则什么都不做。
     */
    public void initializeClient() {
        if (client == null) {
            reloadClient();
        }
    }

    // 公共可用状态
    public boolean isConfigured() { return client != null && client.isConfigured(); }

    /**
     * The checks run in order: concurrency, then the global window, then the player window. Times
     * are appended to both windows only when every check passes, so refused requests use up no
     * quota. A window limit of zero or less turns that window off, but an AI_MAX_CONCURRENT of
     * zero refuses every request.
     */
    private boolean allow(UUID uid) {
        // Lazy initialize client on first real use to avoid constructor-time config issues
        if (client == null) {
            try {
                initializeClient();
            } catch (Exception e) {
                // 如果初始化失败则直接拒绝（外层应检查 isConfigured 提供提示）
                return false;
            }
        }
        int perMin = HatateServerConfig.CHAT_RATE_PER_PLAYER_PER_MINUTE.get();
        int globalMin = HatateServerConfig.CHAT_RATE_GLOBAL_PER_MINUTE.get();
        int maxConc = HatateServerConfig.AI_MAX_CONCURRENT.get();
        long now = System.currentTimeMillis();
        if (inFlight.get() >= maxConc) return false;
        prune(global, now);
        if (globalMin > 0 && global.size() >= globalMin) return false;
        Deque<Long> dq = perPlayer.computeIfAbsent(uid, k -> new ArrayDeque<>());
        prune(dq, now);
        // Example with perMin 3 and sends at 0 s, 20 s and 50 s: at 55 s the deque holds three and
        // the request is refused. At 61 s the 0 s entry is 61000 ms old, so prune drops it and the
        // request passes.
        if (perMin > 0 && dq.size() >= perMin) return false;
        dq.addLast(now);
        global.addLast(now);
        return true;
    }
    /**
     * Drops entries older than 60000 ms from the front, which relies on times being appended in
     * order so the oldest sits first.
     */
    private void prune(Deque<Long> dq, long now) { while (!dq.isEmpty() && now - dq.peekFirst() > 60000L) dq.pollFirst(); }

    // ================= 普通聊天触发 =================
    public void requestChat(ServerPlayer player, String userMessage, boolean publicMode) {
        // Unlike the event triggers, chat tells the player why nothing happened.
        if (!isConfigured()) { player.sendSystemMessage(Component.literal("§c[小开] 未配置")); return; }
        if (!allow(player.getUUID())) { player.sendSystemMessage(Component.literal("§7[小开] 速率限制")); return; }

        List<ChatMessage> msgs = List.of(
                ChatMessage.system(HatateServerConfig.PROMPT_SYSTEM_CHAT.get()),
                ChatMessage.user(userMessage)
        );
        // Replies go to every online player only when the caller passes publicMode and the config
        // allows broadcasting. Otherwise only the sender sees them.
        dispatch(player, msgs, publicMode && HatateServerConfig.CHAT_PUBLIC_REPLY_BROADCAST.get(), "[小开]");
    }

    // ================= 区域进入触发 =================
    public void onRegionEnter(ServerPlayer player, Region region) {
        if (!isConfigured() || !HatateServerConfig.REGION_AI_ENABLED.get()) return;
        if (!allow(player.getUUID())) return;

        // A non-blank region question replaces the configured template, and its placeholders are
        // filled by the check below. For example, "Hi {player}, this is {region}" for Steve in
        // Spawn becomes "Hi Steve, this is Spawn".
        String regionPrompt = (region.getQuestion() != null && !region.getQuestion().isBlank())
                ? region.getQuestion()
                : HatateServerConfig.PROMPT_REGION_ENTER.get().replace("{player}", player.getName().getString()).replace("{region}", region.getName());

        if (regionPrompt.contains("{player}") || regionPrompt.contains("{region}")) {
            regionPrompt = regionPrompt.replace("{player}", player.getName().getString())
                    .replace("{region}", region.getName());
        }
        List<ChatMessage> msgs = List.of(
                ChatMessage.system(HatateServerConfig.PROMPT_SYSTEM_CHAT.get()),
                ChatMessage.user(regionPrompt)
        );
        dispatch(player, msgs, false, "[小开]");
    }

    // ================= 相机拍摄触发 =================
    public void onCameraShot(ServerPlayer player, Region region, double distance, String fileName) {
        if (!isConfigured() || !HatateServerConfig.CAMERA_AI_ENABLED.get()) return;
        if (!allow(player.getUUID())) return;
        String tmpl = HatateServerConfig.PROMPT_CAMERA_SHOT.get();
        // A null region becomes "无区域", the distance gets one decimal in Locale.ROOT (7.26 gives
        // "7.3"), and {time} is the current Date in the server's default time zone.
        String prompt = tmpl.replace("{player}", player.getName().getString())
                .replace("{region}", region != null ? region.getName() : "无区域")
                .replace("{distance}", String.format(Locale.ROOT, "%.1f", distance))
                .replace("{filename}", fileName)
                .replace("{time}", new Date().toString());
        List<ChatMessage> msgs = List.of(
                ChatMessage.system(HatateServerConfig.PROMPT_SYSTEM_CHAT.get()),
                ChatMessage.user(prompt)
        );
        dispatch(player, msgs, false, "[小开]");
    }

    // ================= 玩家加入触发 =================
    public void onPlayerJoin(ServerPlayer player) {
        // A player over quota gets no greeting and no notice.
        if (!isConfigured()) return;
        if (!allow(player.getUUID())) return;
        String prompt = HatateServerConfig.PROMPT_PLAYER_JOIN.get().replace("{player}", player.getName().getString());
        List<ChatMessage> msgs = List.of(
                ChatMessage.system(HatateServerConfig.PROMPT_SYSTEM_CHAT.get()),
                ChatMessage.user(prompt)
        );
        dispatch(player, msgs, false, "[小开]");
    }

    // ================= 区域建造描述 (用于生成文本描述) =================
    public CompletableFuture<String> describeRegion(Region region, ServerPlayer player) {
        if (!isConfigured()) return CompletableFuture.completedFuture("");
        if (!allow(player.getUUID())) return CompletableFuture.completedFuture("");

        String prompt = HatateServerConfig.PROMPT_REGION_BUILD_DESC.get().replace("{region}", region.getName());
        List<ChatMessage> msgs = List.of(
                ChatMessage.system(HatateServerConfig.PROMPT_SYSTEM_CHAT.get()),
                ChatMessage.user(prompt)
        );
        inFlight.incrementAndGet();
        CompletableFuture<ChatResponse> future;
        // Here CozeClient gets a plain sendChat without the player, while the other clients are
        // handed the player first.
        if (client instanceof CozeClient coze) {
            future = coze.sendChat(msgs);
        } else {
            client.beforePlayerRequest(player);
            future = client.sendChat(msgs);
        }
        return future.handle((resp, err) -> {
            inFlight.updateAndGet(n -> Math.max(0, n - 1));
            if (err != null || resp == null || resp.hasError()) return "";
            String c = resp.content();
            return c == null ? "" : c.trim();
        });
    }

    public void resetConversation(ServerPlayer player) {
        if (client instanceof CozeClient cc) {
            cc.resetConversation(player.getUUID());
            player.sendSystemMessage(Component.literal("§a已重置 Coze 会话"));
        } else {
            player.sendSystemMessage(Component.literal("§e当前提供商无独立会话需要重置"));
        }
    }

    /**
     * The completion work runs through server.execute, so the counter update and the player
     * messages happen on the server thread, with inFlight kept at zero or above. An error, a null
     * response, an error response and a blank reply ("(空)") each still produce one message.
     */
    private void dispatch(ServerPlayer player, List<ChatMessage> msgs, boolean broadcast, String tag) {
        MinecraftServer server = player.server;
        inFlight.incrementAndGet();
        invoke(player, msgs).whenComplete((resp, err) -> server.execute(() -> {
            inFlight.updateAndGet(n -> Math.max(0, n - 1));
            if (err != null) { player.sendSystemMessage(Component.literal("§c" + tag + " 错误: " + err.getMessage())); return; }
            if (resp == null) { player.sendSystemMessage(Component.literal("§c" + tag + " 空响应")); return; }
            String reply;
            if (resp.hasError()) reply = "错误: " + (resp.error != null ? resp.error.message : "未知"); else reply = (resp.content() == null || resp.content().isBlank()) ? "(空)" : resp.content().trim();
            if (broadcast) {
                String finalReply = reply;
                server.getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(Component.literal("§b" + tag + " §f" + finalReply)));
            } else {
                player.sendSystemMessage(Component.literal("§b" + tag + " §f" + reply));
            }
        }));
    }

    /**
     * CozeClient takes the player as an argument, while the other clients receive it through
     * beforePlayerRequest.
     */
    private CompletableFuture<ChatResponse> invoke(ServerPlayer player, List<ChatMessage> msgs) {
        // 区分 coze 与其他客户端
        if (client instanceof CozeClient cc) {
            return cc.sendChatWithPlayer(player, msgs);
        }
        client.beforePlayerRequest(player);
        return client.sendChat(msgs);
    }

    // 测试接口
    public CompletableFuture<Boolean> testProvider() { if (client == null) return CompletableFuture.completedFuture(false); return client.test(); }

    public void shutdown() { if (client != null) client.shutdown(); }
}
