/*
 * Runs NPC dialogue turns for each (npc, player) pair. submit appends the player's message to a
 * cached ConversationHistory and records the request id as the latest in a RequestRegistry. It
 * then fires two independent asynchronous model calls, one for the reply and one for follow-up
 * question suggestions. When each call completes, the registry is checked again so that only the
 * newest uncanceled request reaches the player as a network packet; an outdated reply may be kept
 * as a hidden history entry instead. Histories are cached in memory under the "npc|player" key,
 * saved to ConversationStorage after each accepted reply, and swept for expired hidden entries by
 * a background thread.
 */
package club.melvorio.mc.mamizou.dialogue.engine;

import club.melvorio.mc.mamizou.api.AIApiClient;
import club.melvorio.mc.mamizou.api.AIApiFactory;
import club.melvorio.mc.mamizou.api.internal.AIErrorType;
import club.melvorio.mc.mamizou.api.model.AIRequest;
import club.melvorio.mc.mamizou.api.model.ChatMessage;
import club.melvorio.mc.mamizou.core.events.GlobalEventBus;
import club.melvorio.mc.mamizou.dialogue.api.DialogueEngine;
import club.melvorio.mc.mamizou.dialogue.api.DialogueRequestHandle;
import club.melvorio.mc.mamizou.dialogue.config.DialogueConfigStorage;
import club.melvorio.mc.mamizou.dialogue.events.DialogueRequestSubmitted;
import club.melvorio.mc.mamizou.dialogue.events.DialogueResponseReady;
import club.melvorio.mc.mamizou.dialogue.model.ExtMessage;
import club.melvorio.mc.mamizou.network.packet.AIResponsePacket;
import club.melvorio.mc.mamizou.network.packet.SuggestedQuestionsPacket;
import club.melvorio.mc.mamizou.storage.ApiConfigStorage;
import club.melvorio.mc.mamizou.storage.ConversationStorage;
import club.melvorio.mc.mamizou.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class DialogueEngineImpl implements DialogueEngine {
    private final RequestRegistry registry = new RequestRegistry();
    /**
     * Histories keyed by key(npc, player), loaded lazily from storage on first use and shared by
     * the reply callback, the suggestion builder and the cleaner thread.
     */
    private final Map<String, ConversationHistory> cache = new ConcurrentHashMap<>();
    /**
     * Daemon thread, so the periodic sweep does not keep the JVM alive at shutdown.
     */
    private final ScheduledExecutorService cleaner = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Mamizou-DialogueCleaner");
        t.setDaemon(true);
        return t;
    });
    private final SuggestionStrategy suggestionStrategy = new DefaultSuggestionStrategy();

    public DialogueEngineImpl() {
        // The first sweep runs 60 s after construction and then every 60 s.
        cleaner.scheduleAtFixedRate(this::cleanHiddenAndStale, 60, 60, TimeUnit.SECONDS);
    }

    /**
     * Same format as RequestRegistry.convKey, so the cache and the registry address a conversation
     * the same way.
     */
    private String key(String npc, UUID p) {
        return npc + "|" + p;
    }

    @Override
    public DialogueRequestHandle submit(String npcId, UUID player, String userMessage, int clientRequestId, String systemPrompt) {
        // computeIfAbsent yields one history instance per key even under concurrent submits;
        // sendAsync later compares against this exact object.
        ConversationHistory history = cache.computeIfAbsent(key(npcId, player), k -> ConversationHistory.load(npcId, player));
        // Computed before the system prompt is inserted, so first is true only when the loaded
        // history held no messages at all.
        boolean first = history.all().isEmpty();

        // 确保存在 system prompt
        history.ensureSystem(systemPrompt);

        // 处理用户消息（首消息服务端重写）
        if (first) {
            if (userMessage != null && !userMessage.isBlank()) {
                if (userMessage.contains("要和你聊天") && userMessage.contains("打个招呼吧")) {
                    history.addUser(userMessage); // 已经是客户端重写
                } else {
                    history.addUser(userMessage);
                }
            } else {
                // With a blank first message the server writes an opening user line from the
                // player's name, so the model still has a user turn to answer.
                String playerName = resolvePlayerName(player);
                String intro = playerName + "要和你聊天，和他打个招呼吧。";
                history.addUser(intro);
                Log.debug("dialogue.intro (server injected) npc={} player={}", npcId, player);
            }
        } else {
            // On later turns a blank message adds nothing, and the model is asked to reply to the
            // existing history as it stands.
            if (userMessage != null && !userMessage.isBlank()) {
                history.addUser(userMessage);
            }
        }

        // Registering before the two asynchronous calls start means their completion handlers see
        // this id as latest unless a newer submit has arrived in the meantime.
        registry.register(npcId, player, clientRequestId);
        GlobalEventBus.post(new DialogueRequestSubmitted(npcId, player, clientRequestId, userMessage));

        // 并发预取建议
        scheduleSuggestions(npcId, player, clientRequestId, systemPrompt, userMessage, history);

        // 异步 AI 请求
        sendAsync(npcId, player, clientRequestId, history);

        // The timestamp records submission time, not completion.
        return new DialogueRequestHandle(npcId, player, clientRequestId, System.currentTimeMillis());
    }

    @Override
    public boolean cancel(String npcId, UUID player, int clientRequestId) {
        registry.cancel(npcId, player, clientRequestId);
        // 不立即清理 history（保持上一答案），仅标记取消
        return true;
    }

    @Override
    public void reset(String npcId, UUID player) {
        cache.remove(key(npcId, player));
        ConversationStorage.delete(npcId, player);
        Log.debug("dialogue.reset npc={} player={}", npcId, player);
    }

    @Override
    public int latestRequestId(String npcId, UUID player) {
        return registry.latestOr(npcId, player, 0);
    }

    /**
     * Builds a reduced context through the suggestion strategy, limited to the configured number
     * of message pairs. It appends an instruction asking for three questions as strict JSON and
     * sends a short SUGGESTIONS-mode request capped at 96 tokens. Both an API error result and an
     * exceptional completion become defaultSuggestions.
     */
    @Override
    public CompletableFuture<List<String>> requestSuggestions(String npcId, UUID player, String lastUserMessage, String systemPrompt, int relatedRequestId) {
        ConversationHistory history = cache.computeIfAbsent(key(npcId, player), k -> ConversationHistory.load(npcId, player));
        ApiConfigStorage.ApiConfig apiCfg = ApiConfigStorage.load();
        DialogueConfigStorage.DialogueConfig dlgCfg = DialogueConfigStorage.load();
        int pairs = dlgCfg.effectivePairs();
        List<ChatMessage> ctx = suggestionStrategy.buildContext(history, systemPrompt, lastUserMessage, pairs);
        // 追加建议提问指令
        ctx.add(new ChatMessage(ChatMessage.Role.user,
                "根据以上上下文，生成三个玩家可能继续提出的简短后续问题。\n只输出严格 JSON：{\"questions\":[\"问题1\",\"问题2\",\"问题3\"]}，不添加其它文字。\n"));
        // 调用模型（使用简短模式 max_tokens）
        AIApiClient client = AIApiFactory.create(apiCfg);
        AIRequest req = AIRequest.builder()
                .addMessages(ctx)
                .mode(AIRequest.Mode.SUGGESTIONS)
                .maxTokens(96)
                .build();
        return client.chatAsync(req, apiCfg)
                .thenApply(r -> r.errorType == AIErrorType.NONE ? parseQuestions(r.content) : defaultSuggestions())
                .exceptionally(ex -> { Log.warn("dlg.suggest.error npc={} ex={}", npcId, ex.toString()); return defaultSuggestions(); });
    }

    /**
     * Runs alongside the reply request. The result is delivered only if, when it arrives, this
     * request is still the latest for the pair and not canceled; suggestions for a superseded turn
     * are discarded.
     */
    private void scheduleSuggestions(String npcId, UUID player, int requestId, String systemPrompt, String lastUserMessage, ConversationHistory history) {
        try {
            // Falls back to the newest user entry in the history when the caller passed none, such
            // as the server-injected intro.
            String lastMsg = (lastUserMessage != null && !lastUserMessage.isBlank()) ? lastUserMessage : extractLastUserMessage(history);
            requestSuggestions(npcId, player, lastMsg, systemPrompt, requestId)
                    .thenAccept(list -> {
                        boolean latest = registry.isLatest(npcId, player, requestId);
                        boolean canceled = registry.isCanceled(npcId, player, requestId);
                        if (latest && !canceled) {
                            sendSuggestionsPacket(player, npcId, list, requestId);
                            Log.debug("dlg.suggest.sent npc={} req={} list={}", npcId, requestId, list);
                        } else {
                            Log.debug("dlg.suggest.drop npc={} req={} latest={} canceled={}", npcId, requestId, latest, canceled);
                        }
                    })
                    .exceptionally(ex -> { Log.warn("dlg.suggest.unexpected npc={} req={} ex={}", npcId, requestId, ex.toString()); return null; });
        } catch (Exception e) {
            // Catches synchronous failures such as config loading, so a suggestion problem does
            // not break submit.
            Log.warn("dlg.suggest.schedule.fail npc={} req={} ex={}", npcId, requestId, e.toString());
        }
    }

    /**
     * Scans from the end and returns an empty string when the history has no user message.
     */
    private String extractLastUserMessage(ConversationHistory history) {
        List<ExtMessage> all = history.all();
        for (int i = all.size() - 1; i >= 0; i--) {
            ChatMessage m = all.get(i).toChatMessage();
            if (m.getRole() == ChatMessage.Role.user) {
                return m.getContent();
            }
        }
        return "";
    }

    /**
     * Sends the full model view of the history in NORMAL mode. Both configs are read here before
     * the call, so the limits applied when the reply arrives are the settings at submit time.
     */
    private void sendAsync(String npcId, UUID player, int requestId, ConversationHistory history) {
        ApiConfigStorage.ApiConfig apiCfg = ApiConfigStorage.load();
        DialogueConfigStorage.DialogueConfig dlgCfg = DialogueConfigStorage.load();
        AIApiClient client = AIApiFactory.create(apiCfg);
        AIRequest req = AIRequest.builder()
                .addMessages(history.forModel())
                .mode(AIRequest.Mode.NORMAL)
                .build();
        client.chatAsync(req, apiCfg).thenAccept(resp -> {
            boolean latest = registry.isLatest(npcId, player, requestId);
            boolean canceled = registry.isCanceled(npcId, player, requestId);
            try {
                // A newer submit replaced this request, and nothing is sent to the player. A
                // successful non-blank answer is kept only as a hidden assistant entry when
                // keepHidden is on; the periodic sweep can expire it.
                if (!latest) {
                    // 旧请求：可能保存 hidden
                    if (!canceled && resp.errorType == AIErrorType.NONE && dlgCfg.keepHidden()
                            && resp.content != null && !resp.content.isBlank()) {
                        history.addAssistant(resp.content, true, false);
                    }
                    // 事件（标记 hidden=true）
                    GlobalEventBus.post(new DialogueResponseReady(npcId, player, requestId, canceled, resp.errorType, resp.content, true));
                    return;
                }
                // A reset while the request was in flight dropped this history from the cache, so
                // it is no longer saved.
                if (!canceled && resp.errorType == AIErrorType.NONE && cache.get(key(npcId, player)) == history) {
                    // 保存新的 assistant
                    history.addAssistant(resp.content, false, true);
                    // Per-dialogue limits take priority over the API defaults; when max_messages
                    // is null, effectiveMaxMessages from the API config is used instead.
                    int maxMessages = dlgCfg.max_messages != null ? dlgCfg.max_messages : apiCfg.effectiveMaxMessages();
                    int maxChars = dlgCfg.max_chars != null ? dlgCfg.max_chars : apiCfg.effectiveMaxChars();
                    history.trim(maxMessages, maxChars);
                    // Trim runs before save, so the stored copy is the trimmed history.
                    history.save(npcId, player);
                }
                // 发送主答复包（即便错误/取消也发送占位，供客户端显示尝试）
                List<String> suggs;
                // Canceled replies carry no suggestions and empty text. Otherwise only suggestions
                // returned by the backend are attached, because the separate suggestion request
                // delivers its own packet.
                if (canceled) {
                    suggs = List.of();
                } else if (resp.suggestions != null && !resp.suggestions.isEmpty()) {
                    suggs = resp.suggestions; // 后端自带建议
                } else {
                    suggs = List.of(); // 没有建议
                }
                // The error type name and message travel with the packet so the client can show
                // why a reply is empty.
                sendAIResponsePacket(player, new AIResponsePacket(npcId, canceled ? "" : resp.content, suggs, requestId, canceled, resp.errorType.name(), resp.errorMessage));
                GlobalEventBus.post(new DialogueResponseReady(npcId, player, requestId, canceled, resp.errorType, resp.content, false));
            } finally {
                // In finally, so the cancel flag for this id is dropped once its reply is handled,
                // whatever happened above.
                registry.clearCancel(npcId, player, requestId);
            }
        }).exceptionally(ex -> {
            // Exceptional completion of the API call: the player still gets a reply packet with
            // empty text, the default suggestions and UNKNOWN error type, whether or not the
            // request is still the latest.
            try {
                Log.warn("dlg.error npc={} req={} ex={}", npcId, requestId, ex.toString());
                sendAIResponsePacket(player, new AIResponsePacket(npcId, "", defaultSuggestions(), requestId, false, AIErrorType.UNKNOWN.name(), "AI internal error"));
                GlobalEventBus.post(new DialogueResponseReady(npcId, player, requestId, false, AIErrorType.UNKNOWN, "", false));
            } finally {
                registry.clearCancel(npcId, player, requestId);
            }
            return null;
        });
    }

    /**
     * Drops the packet without notice when no server is running or the player is offline.
     */
    private void sendAIResponsePacket(UUID playerUuid, AIResponsePacket pkt) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        ServerPlayer sp = server.getPlayerList().getPlayer(playerUuid);
        if (sp == null) return;
        PacketDistributor.sendToPlayer(sp, pkt);
    }

    private void sendSuggestionsPacket(UUID playerUuid, String npcId, List<String> qs, int requestId) {
        // Same delivery rules as sendAIResponsePacket; a null list sends nothing.
        if (qs == null) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        ServerPlayer sp = server.getPlayerList().getPlayer(playerUuid);
        if (sp == null) return;
        PacketDistributor.sendToPlayer(sp, new SuggestedQuestionsPacket(npcId, qs, requestId));
    }

    /**
     * Uses the online player's profile name, otherwise a fixed generic name.
     */
    private String resolvePlayerName(UUID playerUuid) {
        MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
        if (srv != null) {
            ServerPlayer sp = srv.getPlayerList().getPlayer(playerUuid);
            if (sp != null && sp.getGameProfile() != null) {
                String n = sp.getGameProfile().getName();
                if (n != null && !n.isBlank()) return n;
            }
        }
        return "玩家";
    }

    private List<String> parseQuestions(String content) {
        if (content == null) return defaultSuggestions();
        content = content.trim();
        // Cutting from the first '{' to the last '}' removes any prose or code fence the model
        // puts around the JSON.
        int si = content.indexOf('{');
        int ei = content.lastIndexOf('}');
        if (si >= 0 && ei > si) {
            String json = content.substring(si, ei + 1);
            try {
                JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
                if (obj.has("questions")) {
                    JsonArray arr = obj.getAsJsonArray("questions");
                    List<String> list = new ArrayList<>();
                    for (JsonElement el : arr) {
                        String q = el.getAsString().trim();
                        if (!q.isEmpty()) list.add(q);
                        // At most five questions are kept.
                        if (list.size() >= 5) break; // 安全上限
                    }
                    // Fewer than three usable questions fall back to the defaults; for example
                    // ["a", " ", "b"] yields two entries and so the defaults. Malformed JSON or
                    // non-string elements throw and are caught below, which also gives the
                    // defaults.
                    if (list.size() >= 3) return list;
                }
            } catch (Exception ignored) {}
        }
        return defaultSuggestions();
    }

    private List<String> defaultSuggestions() {
        return List.of("你在这里有什么事吗？", "这里是什么地方？", "我可以问你一些问题吗？");
    }

    private void cleanHiddenAndStale() {
        // The TTL is re-read on each pass, e.g. hiddenTtlSec 300 gives 300000 ms. Exceptions are
        // swallowed because a fixed-rate task that throws is never run again.
        try {
            DialogueConfigStorage.DialogueConfig cfg = DialogueConfigStorage.load();
            long ttl = cfg.hiddenTtlSec() * 1000L;
            for (ConversationHistory h : cache.values()) {
                h.pruneHiddenOlderThan(ttl);
            }
        } catch (Exception ignored) {}
    }
}
