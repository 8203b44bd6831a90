/*
 * Wires the mod's play-phase network traffic on the server side. It declares every
 * server-to-client payload, and it registers handlers for client requests that move their work
 * onto the server thread. Those handlers drive dialogue requests, NPC edits and deletes, task
 * selection, history and task-log queries, voice streaming, and the shared API configuration. NPC
 * and config changes are written to storage first and then pushed to online players. Editing NPCs
 * or the API config needs operator permission level 2, checked inside the queued work.
 */
package club.melvorio.mc.mamizou.server.network;

import club.melvorio.mc.mamizou.api.model.ChatMessage;
import club.melvorio.mc.mamizou.dialogue.api.DialogueEngines;
import club.melvorio.mc.mamizou.entity.NPCEntity;
import club.melvorio.mc.mamizou.network.packet.AIResponsePacket;
import club.melvorio.mc.mamizou.network.packet.ApiConfigSnapshotPacket;
import club.melvorio.mc.mamizou.network.packet.ApiProviderSyncPacket;
import club.melvorio.mc.mamizou.network.packet.CancelAIRequestPacket;
import club.melvorio.mc.mamizou.network.packet.ConversationHistoryPacket;
import club.melvorio.mc.mamizou.network.packet.DeleteNpcPacket;
import club.melvorio.mc.mamizou.network.packet.DialogModeUpdatePacket;
import club.melvorio.mc.mamizou.network.packet.NpcDataUpdatedPacket;
import club.melvorio.mc.mamizou.network.packet.NpcRemovedPacket;
import club.melvorio.mc.mamizou.network.packet.OpenDialogPacket;
import club.melvorio.mc.mamizou.network.packet.OpenNpcEditorPacket;
import club.melvorio.mc.mamizou.network.packet.PlayerInputPacket;
import club.melvorio.mc.mamizou.network.packet.RequestApiConfigPacket;
import club.melvorio.mc.mamizou.network.packet.RequestConversationHistoryPacket;
import club.melvorio.mc.mamizou.network.packet.RequestTaskLogPacket;
import club.melvorio.mc.mamizou.network.packet.ResetConversationPacket;
import club.melvorio.mc.mamizou.network.packet.SaveApiConfigPacket;
import club.melvorio.mc.mamizou.network.packet.SaveNpcDataPacket;
import club.melvorio.mc.mamizou.network.packet.SuggestedQuestionsPacket;
import club.melvorio.mc.mamizou.network.packet.TaskListUpdatePacket;
import club.melvorio.mc.mamizou.network.packet.TaskLogSnapshotPacket;
import club.melvorio.mc.mamizou.network.packet.TaskSelectPacket;
import club.melvorio.mc.mamizou.network.packet.TaskStageAdvancePacket;
import club.melvorio.mc.mamizou.network.packet.VoiceStreamChunkPacket;
import club.melvorio.mc.mamizou.network.packet.VoiceStreamPartialPacket;
import club.melvorio.mc.mamizou.network.packet.VoiceStreamStartPacket;
import club.melvorio.mc.mamizou.storage.ApiConfigStorage;
import club.melvorio.mc.mamizou.storage.ConversationStorage;
import club.melvorio.mc.mamizou.storage.NPCStorage;
import club.melvorio.mc.mamizou.storage.PlayerProgressStorage;
import club.melvorio.mc.mamizou.task.runtime.TaskManager;
import club.melvorio.mc.mamizou.util.Log;
import club.melvorio.mc.mamizou.voice.VoiceStreamSessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Static-only holder for registration and send helpers; the private constructor blocks
 * instantiation.
 */
public final class ServerNetworkHandler {

    private ServerNetworkHandler() {}

    /**
     * Both permission checks use the same rule: the sender must exist and hold operator level 2 or
     * higher. A null player is refused rather than throwing.
     */
    private static boolean canEditConfig(ServerPlayer sp) { return sp != null && sp.hasPermissions(2); }
    private static boolean canEditNpc(ServerPlayer sp) { return sp != null && sp.hasPermissions(2); }

    /**
     * Use this where one registrar serves both directions, so outbound payloads get codecs and
     * inbound requests get handlers together.
     */
    public static void registerAllChannels(PayloadRegistrar registrar) {
        registerServerToClientDeclarations(registrar);
        registerClientToServerHandlers(registrar);
    }

    /**
     * Registers only the client-to-server handlers, leaving the outbound declarations to another
     * registration path.
     */
    public static void registerServerInboundHandlers(PayloadRegistrar registrar) {
        registerClientToServerHandlers(registrar);
    }

    /**
     * Each outbound payload needs its type and stream codec registered so the server can encode it
     * for sendToPlayer. The handlers are empty because these payloads only travel toward the
     * client.
     */
    public static void registerServerToClientDeclarations(PayloadRegistrar registrar) {
        registrar.playToClient(AIResponsePacket.TYPE, AIResponsePacket.STREAM_CODEC, (p, ctx) -> {});
        registrar.playToClient(SuggestedQuestionsPacket.TYPE, SuggestedQuestionsPacket.STREAM_CODEC, (p, ctx) -> {});
        registrar.playToClient(OpenDialogPacket.TYPE, OpenDialogPacket.STREAM_CODEC, (p, ctx) -> {});
        registrar.playToClient(NpcDataUpdatedPacket.TYPE, NpcDataUpdatedPacket.STREAM_CODEC, (p, ctx) -> {});
        registrar.playToClient(NpcRemovedPacket.TYPE, NpcRemovedPacket.STREAM_CODEC, (p, ctx) -> {});
        registrar.playToClient(DialogModeUpdatePacket.TYPE, DialogModeUpdatePacket.STREAM_CODEC, (p, ctx) -> {});
        registrar.playToClient(TaskListUpdatePacket.TYPE, TaskListUpdatePacket.STREAM_CODEC, (p, ctx) -> {});
        registrar.playToClient(TaskStageAdvancePacket.TYPE, TaskStageAdvancePacket.STREAM_CODEC, (p, ctx) -> {});
        registrar.playToClient(ConversationHistoryPacket.TYPE, ConversationHistoryPacket.STREAM_CODEC, (p, ctx) -> {});
        registrar.playToClient(TaskLogSnapshotPacket.TYPE, TaskLogSnapshotPacket.STREAM_CODEC, (p, ctx) -> {});
        registrar.playToClient(VoiceStreamPartialPacket.TYPE, VoiceStreamPartialPacket.STREAM_CODEC, (p, ctx) -> {});
        registrar.playToClient(ApiProviderSyncPacket.TYPE, ApiProviderSyncPacket.STREAM_CODEC, (p, ctx) -> {});
        registrar.playToClient(ApiConfigSnapshotPacket.TYPE, ApiConfigSnapshotPacket.STREAM_CODEC, (p, ctx) -> {});
        registrar.playToClient(OpenNpcEditorPacket.TYPE, OpenNpcEditorPacket.STREAM_CODEC, (p, ctx) -> {});
    }

    // ---- Inbound from client to server ----
    private static void registerClientToServerHandlers(PayloadRegistrar registrar) {
        // Every handler below checks that the sender is a ServerPlayer and then uses enqueueWork,
        // so storage, entity and dialogue calls run on the main server thread rather than the
        // network thread.
        registrar.playToServer(
            PlayerInputPacket.TYPE,
            PlayerInputPacket.STREAM_CODEC,
            (p, ctx) -> {
                if (ctx.player() instanceof ServerPlayer sp) {
                    ctx.enqueueWork(() -> {
                        var def = NPCStorage.get(p.npcId());
                        // An unknown NPC id gives no definition, so the engine receives a null
                        // system prompt instead of a stale one.
                        String sys = def == null ? null : def.systemPrompt;
                        // The client's request id is passed through so that a later cancel, and
                        // the reply, can be matched to this exact message.
                        DialogueEngines.get().submit(p.npcId(), sp.getUUID(), p.message(), p.requestId(), sys);
                    });
                }
            }
        );

        registrar.playToServer(
            CancelAIRequestPacket.TYPE,
            CancelAIRequestPacket.STREAM_CODEC,
            (p, ctx) -> {
                // A cancel is keyed by NPC, player UUID and request id, so it only targets that
                // player's request with that NPC.
                if (ctx.player() instanceof ServerPlayer sp) ctx.enqueueWork(() -> DialogueEngines.get().cancel(p.npcId(), sp.getUUID(), p.requestId()));
            }
        );

        registrar.playToServer(
            SaveNpcDataPacket.TYPE,
            SaveNpcDataPacket.STREAM_CODEC,
            (p, ctx) -> {
                if (ctx.player() instanceof ServerPlayer sp) ctx.enqueueWork(() -> {
                    // The permission check runs inside the queued work, so a refused edit changes
                    // nothing and sends nothing back.
                    if (!canEditNpc(sp)) return;
                    // Storage is written before entity names and clients are updated, so
                    // everything pushed afterwards matches what will be reloaded.
                    var def = p.toDef();
                    NPCStorage.putAndSave(def);
                    updateNpcEntityNames(def);
                    broadcastNpc(def);
                });
            }
        );

        registrar.playToServer(
            DeleteNpcPacket.TYPE,
            DeleteNpcPacket.STREAM_CODEC,
            (p, ctx) -> {
                if (ctx.player() instanceof ServerPlayer sp) ctx.enqueueWork(() -> {
                    // Order matters: the definition leaves storage, then live entities with that
                    // id are discarded in every level, then the id is recorded and every online
                    // client is told to drop it.
                    if (!canEditNpc(sp)) return;
                    String npcId = p.npcId();
                    NPCStorage.removeAndSave(npcId);
                    int removed = removeNpcEntities(npcId);
                    // Marks the id in the shared recently-deleted set after its entities are gone.
                    RECENTLY_DELETED.add(npcId);
                    broadcast(new NpcRemovedPacket(npcId));
                    Log.info("NPC delete: id={} removedEntities={} (storage & clients synced)", npcId, removed);
                });
            }
        );

        // Task selection is handled entirely by selectTask on the server thread.
        registrar.playToServer(
            TaskSelectPacket.TYPE,
            TaskSelectPacket.STREAM_CODEC,
            (p, ctx) -> { if (ctx.player() instanceof ServerPlayer sp) ctx.enqueueWork(() -> selectTask(sp, p.npcId(), p.taskId())); }
        );

        // History goes back only to the requesting player, built from that player's own stored
        // conversation with the NPC.
        registrar.playToServer(
            RequestConversationHistoryPacket.TYPE,
            RequestConversationHistoryPacket.STREAM_CODEC,
            (p, ctx) -> {
                if (ctx.player() instanceof ServerPlayer sp) {
                    ctx.enqueueWork(() -> sendHistory(sp, p.npcId()));
                }
            }
        );

        // Reset clears only this player's conversation state with the given NPC in the dialogue
        // engine.
        registrar.playToServer(
            ResetConversationPacket.TYPE,
            ResetConversationPacket.STREAM_CODEC,
            (p, ctx) -> {
                if (ctx.player() instanceof ServerPlayer sp) {
                    ctx.enqueueWork(() -> {
                        DialogueEngines.get().reset(p.npcId(), sp.getUUID());
                    });
                }
            }
        );

        // The task log snapshot is computed for the requesting player alone.
        registrar.playToServer(
            RequestTaskLogPacket.TYPE,
            RequestTaskLogPacket.STREAM_CODEC,
            (p, ctx) -> { if (ctx.player() instanceof ServerPlayer sp) { ctx.enqueueWork(() -> sendTaskLog(sp)); } }
        );

        // Voice stream: a start opens an ASR session with the saved API config; chunks feed it.
        registrar.playToServer(
            VoiceStreamStartPacket.TYPE,
            VoiceStreamStartPacket.STREAM_CODEC,
            (p, ctx) -> { if (ctx.player() instanceof ServerPlayer sp) ctx.enqueueWork(() -> VoiceStreamSessionManager.startSession(sp, p, ApiConfigStorage.load())); }
        );

        // A chunk is handed to the voice session manager for this player; it relies on a session
        // opened by an earlier start packet.
        registrar.playToServer(
            VoiceStreamChunkPacket.TYPE,
            VoiceStreamChunkPacket.STREAM_CODEC,
            (p, ctx) -> { if (ctx.player() instanceof ServerPlayer sp) ctx.enqueueWork(() -> VoiceStreamSessionManager.feedChunk(sp, p)); }
        );

        // API configuration
        registrar.playToServer(
            SaveApiConfigPacket.TYPE,
            SaveApiConfigPacket.STREAM_CODEC,
            (p, ctx) -> {
                if (ctx.player() instanceof ServerPlayer sp) ctx.enqueueWork(() -> {
                    var cfg = ApiConfigStorage.load();
                    // The config is loaded before the permission check so that a refused sender is
                    // answered with the current stored values, letting their form fall back to
                    // them.
                    if (!canEditConfig(sp)) { sendApiConfigSnapshot(sp, cfg); return; }
                    // An unknown or null provider name throws inside valueOf; it is swallowed, so
                    // the previously stored provider stays in place.
                    try { cfg.provider = ApiConfigStorage.Provider.valueOf(p.provider()); } catch (Exception ignored) {}
                    cfg.base_url = p.baseUrl();
                    cfg.provider_path = p.path();
                    cfg.model = p.model();
                    // Zero or negative limits are stored as null, and snapshots report
                    // effectiveMaxMessages and effectiveMaxChars instead of the raw fields. For
                    // example maxMessages 0 becomes null, and 20 stays 20.
                    cfg.max_messages = p.maxMessages() <= 0 ? null : p.maxMessages();
                    cfg.max_chars = p.maxChars() <= 0 ? null : p.maxChars();
                    cfg.volc_app_id = p.volcAppId();
                    cfg.volc_cluster = p.volcCluster();
                    cfg.volc_asr_workflow = p.volcWorkflow();
                    cfg.volc_result_type = p.volcResultType();
                    cfg.volc_show_utterances = p.volcShowUtterances();
                    // A non-positive receive timeout falls back to 5 seconds, so -3 or 0 are
                    // stored as 5.
                    cfg.volc_recv_timeout_sec = p.volcRecvTimeout() <= 0 ? 5 : p.volcRecvTimeout();
                    // Secret strategy: if fields are blank, keep; if equal "__CLEAR__", clear.
                    if (!p.apiKey().isEmpty()) {
                        if ("__CLEAR__".equals(p.apiKey())) cfg.api_key = ""; else cfg.api_key = p.apiKey();
                    }
                    if (!p.volcToken().isEmpty()) {
                        if ("__CLEAR__".equals(p.volcToken())) cfg.volc_token = ""; else cfg.volc_token = p.volcToken();
                    }
                    // Saves before notifying, so the snapshot and the provider broadcast reflect
                    // persisted values; the editor gets the full snapshot and every online player
                    // gets only the provider name.
                    ApiConfigStorage.save(cfg);
                    // refresh clients
                    sendApiConfigSnapshot(sp, cfg);
                    broadcastProvider(cfg);
                });
            }
        );

        registrar.playToServer(
            RequestApiConfigPacket.TYPE,
            RequestApiConfigPacket.STREAM_CODEC,
            (p, ctx) -> {
                if (ctx.player() instanceof ServerPlayer sp) ctx.enqueueWork(() -> sendApiConfigSnapshot(sp, ApiConfigStorage.load()));
            }
        );
    }

    /**
     * Turns a stored definition into the client update packet, replacing each missing field with a
     * default so the packet never carries a null string. A definition with no skin becomes source
     * PLAYER_NAME, value Steve and model STEVE.
     */
    private static NpcDataUpdatedPacket buildNpcPacket(NPCStorage.NPCDef def) {
        if (def == null) return null;
        String name = def.name == null ? "" : def.name;
        var skin = def.skin;
        String srcType = (skin == null || skin.getSourceType() == null) ? "PLAYER_NAME" : skin.getSourceType().name();
        String skinValue = (skin == null || skin.getValue() == null) ? "Steve" : skin.getValue();
        String modelType = (skin == null || skin.getModelType() == null) ? "STEVE" : skin.getModelType().name();
        String prompt = def.systemPrompt == null ? "" : def.systemPrompt;
        // List.copyOf gives the packet its own unmodifiable list, so later changes to the
        // definition's task list do not alter a packet already built.
        List<String> tasks = def.associatedTasks == null ? List.of() : List.copyOf(def.associatedTasks);
        return new NpcDataUpdatedPacket(def.id, name, srcType, skinValue, modelType, prompt, tasks);
    }

    /**
     * Send all NPC definitions to a specific player.
     */
    public static void sendAllNpcDefs(ServerPlayer sp) {
        // Sends one NpcDataUpdatedPacket per stored definition, and nothing when the player is
        // null.
        if (sp == null) return;
        Map<String, NPCStorage.NPCDef> map = NPCStorage.loadAll();
        for (var def : map.values()) {
            // Entries without an id are skipped because clients key NPC data by id.
            if (def == null || def.id == null) continue;
            NpcDataUpdatedPacket pkt = buildNpcPacket(def);
            if (pkt != null) {
                PacketDistributor.sendToPlayer(sp, pkt);
            }
        }
        Log.debug("Sent {} NPC definitions to player {}", map.size(), sp.getGameProfile().getName());
    }

    /**
     * Broadcast all NPC definitions to all players.
     */
    public static void broadcastAllNpcDefs() {
        // Loads storage once, then sends every definition to every online player, one packet per
        // pair: 3 players and 4 NPCs give 12 packets.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        Map<String, NPCStorage.NPCDef> map = NPCStorage.loadAll();
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            for (var def : map.values()) {
                if (def == null || def.id == null) continue;
                NpcDataUpdatedPacket pkt = buildNpcPacket(def);
                if (pkt != null) {
                    PacketDistributor.sendToPlayer(sp, pkt);
                }
            }
        }
        Log.info("Broadcasted {} NPC definitions to {} players", map.size(), server.getPlayerList().getPlayers().size());
    }

    /**
     * Ids of NPCs deleted through the delete handler; a ConcurrentHashMap key set lets the set be
     * accessed from several threads without extra locking.
     */
    private static final Set<String> RECENTLY_DELETED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Applies a definition's name to every live entity carrying its id, in every loaded level of
     * the running server.
     */
    private static void updateNpcEntityNames(NPCStorage.NPCDef def) {
        if (def == null || def.id == null) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // A blank name counts as no name, so "  " clears the entity's custom name instead of
        // showing whitespace.
        String name = def.name == null || def.name.isBlank() ? null : def.name;
        // The query box spans WORLD_BOUNDS, so each level is searched as a whole and not just near
        // players.
        for (ServerLevel level : server.getAllLevels()) {
            @SuppressWarnings("removal")
            List<NPCEntity> list = level.getEntitiesOfClass(NPCEntity.class, WORLD_BOUNDS);
            for (NPCEntity e : list) {
                if (e == null) continue;
                // Entities are matched by their stored NPC id, not by position or current name.
                if (def.id.equals(e.getNpcId())) {
                    if (name != null) {
                        e.setCustomName(Component.literal(name));
                        e.setCustomNameVisible(true); // 如需隐藏改为 false
                    } else {
                        // name cleared => remove custom name (恢复默认实体类型名显示)
                        e.setCustomName(null);
                    }
                }
            }
        }
    }

    /**
     * Refreshes in-world entity names before sending the definition to every online player.
     */
    private static void broadcastNpc(NPCStorage.NPCDef def) {
        if (def == null) return;
        updateNpcEntityNames(def);
        NpcDataUpdatedPacket pkt = buildNpcPacket(def);
        if (pkt != null) broadcast(pkt);
    }

    /**
     * Builds a plain-text transcript for one player and NPC and sends it as a single packet.
     */
    private static void sendHistory(ServerPlayer sp, String npcId) {
        List<String> lines = new ArrayList<>();
        var msgs = ConversationStorage.load(npcId, sp.getUUID());
        // idx counts non-null messages already passed, including skipped system ones, so the
        // opener check below only fires on the very first non-null message.
        int idx = 0;
        for (var m : msgs) {
            if (m == null) continue;
            var role = m.getRole();
            String content = m.getContent() == null ? "" : m.getContent().trim();
            // System messages are hidden. A user message is also dropped when it is the first
            // non-null entry and contains the fixed marker phrase: [user with marker, assistant
            // "Hi"] yields only "npcId: Hi", while [system, user with marker] still shows the user
            // line because idx is already 1.
            if (role == ChatMessage.Role.system) { idx++; continue; }
            // 跳过最初的“默认角色开场”人工注入
            if (idx == 0 && role == ChatMessage.Role.user && !content.isEmpty() && content.contains("要和你聊天")) { idx++; continue; }
            // User lines are prefixed "You: " and assistant lines with the raw NPC id, not its
            // display name; any other role is dropped, and content is trimmed with null treated as
            // empty.
            switch (role) {
                case user -> lines.add("You: " + content);
                case assistant -> lines.add(npcId + ": " + content);
                default -> {}
            }
            idx++;
        }
        PacketDistributor.sendToPlayer(sp, new ConversationHistoryPacket(npcId, lines));
    }

    /**
     * Starts the task when it validates, answers the dialog's pending request with the first
     * stage's response (its display when blank) or the refusal's reason, then sends the tasks
     * still offered.
     */
    private static void selectTask(ServerPlayer sp, String npcId, String taskId) {
        // reply starts as the validation reason, so a refused start sends that reason as the NPC's
        // answer.
        var check = TaskManager.get().validateTaskStart(sp, taskId, npcId);
        String reply = check.reason();
        if (check.ok()) {
            PlayerProgressStorage.startTask(sp.getUUID(), taskId);
            var first = TaskManager.get().getTask(taskId).stages.get(0);
            // Only the first stage is read, and its response wins unless blank, in which case its
            // description is shown.
            reply = first.response.isBlank() ? first.description : first.response;
        }
        // The answer reuses the player's latest request id with this NPC, so the client attaches
        // it to the dialog's pending request instead of treating it as a new one.
        int requestId = DialogueEngines.get().latestRequestId(npcId, sp.getUUID());
        PacketDistributor.sendToPlayer(sp, new AIResponsePacket(npcId, reply, List.of(), requestId, false, "NONE", ""));
        // Runs after startTask, so the offered list reflects the new progress. Entries are
        // "id:title", with the id reused when the title is null: task "herbs" with no title
        // becomes "herbs:herbs".
        List<String> tasks = TaskManager.get().getAvailableTasksForNpc(sp, npcId).stream().map(t -> t.id + ":" + (t.title == null ? t.id : t.title)).toList();
        PacketDistributor.sendToPlayer(sp, new TaskListUpdatePacket(npcId, tasks));
    }

    /**
     * The whole log is computed by TaskManager for this player and sent in one snapshot.
     */
    private static void sendTaskLog(ServerPlayer sp) {
        PacketDistributor.sendToPlayer(sp, new TaskLogSnapshotPacket(TaskManager.get().taskLog(sp)));
    }

    /**
     * Secrets never leave the server: the snapshot only says whether the API key and voice token
     * are non-blank. Both edit flags mirror the recipient's permission level.
     */
    private static void sendApiConfigSnapshot(ServerPlayer sp, ApiConfigStorage.ApiConfig cfg) {
        boolean edit = canEditConfig(sp);
        var pkt = new ApiConfigSnapshotPacket(
            cfg.provider.name(),
            cfg.base_url,
            cfg.provider_path,
            cfg.model,
            cfg.effectiveMaxMessages(),
            cfg.effectiveMaxChars(),
            cfg.volc_app_id,
            cfg.volc_cluster,
            cfg.volc_asr_workflow,
            cfg.volc_result_type,
            cfg.volc_show_utterances,
            cfg.volc_recv_timeout_sec == null ? 5 : cfg.volc_recv_timeout_sec,
            (cfg.api_key != null && !cfg.api_key.isBlank()),
            (cfg.volc_token != null && !cfg.volc_token.isBlank()),
            edit, // can edit config
            edit  // can edit secrets
        );
        PacketDistributor.sendToPlayer(sp, pkt);
    }

    /**
     * Clients receive only the provider name, not the rest of the configuration.
     */
    private static void broadcastProvider(ApiConfigStorage.ApiConfig cfg) {
        broadcast(new ApiProviderSyncPacket(cfg.provider.name()));
    }

    /**
     * Spans ±30,000,000 on every axis, covering the vanilla world limits, so entity queries with
     * it reach every loaded entity in a level.
     */
    private static final AABB WORLD_BOUNDS = new AABB(-30_000_000, -30_000_000, -30_000_000, 30_000_000, 30_000_000, 30_000_000);

    /**
     * Discards every loaded NPCEntity whose id matches and returns how many were removed, for
     * logging by the caller.
     */
    private static int removeNpcEntities(String npcId) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // A missing server or a null or blank id returns 0 without scanning, so a blank id can
        // never match entities that have no id.
        if (server == null || npcId == null || npcId.isBlank()) return 0;
        int removed = 0;
        for (ServerLevel level : server.getAllLevels()) {
            @SuppressWarnings("removal")
            List<NPCEntity> list = level.getEntitiesOfClass(NPCEntity.class, WORLD_BOUNDS);
            for (NPCEntity e : list) {
                if (e == null) continue;
                // discard removes the entity outright, with no death handling or drops.
                if (npcId.equals(e.getNpcId())) { e.discard(); removed++; }
            }
        }
        if (removed == 0) Log.debug("No NPCEntity found for npcId={} during delete", npcId);
        return removed;
    }

    /**
     * Goes to players online at call time; anyone joining later gets the NPC definitions and the
     * provider from the login handler in ServerEvents.
     */
    private static <T extends CustomPacketPayload> void broadcast(T pkt) {
        // Sends the same payload instance to each player in the current list; with no running
        // server it does nothing.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(sp, pkt);
        }
    }
}
