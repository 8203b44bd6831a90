/*
 * Routes server-to-client packets to client-side handling. registerAllChannels binds each packet
 * type and codec to a handler that defers its work to the client main thread through enqueueWork
 * before touching screens, caches or the player. Some handlers forward data to the open
 * DialogScreen for an NPC id, found through DialogScreens. Others update shared client state in
 * NPCStorage, ClientSkinTextures, TaskClientCache, ClientApiConfigCache and ApiConfigStorage. The
 * rest replace the current screen with a new one.
 */
package club.melvorio.mc.mamizou.client.network;

import club.melvorio.mc.mamizou.client.config.ClientApiConfigCache;
import club.melvorio.mc.mamizou.client.gui.ApiConfigScreen;
import club.melvorio.mc.mamizou.client.gui.DialogHistoryScreen;
import club.melvorio.mc.mamizou.client.gui.DialogScreen;
import club.melvorio.mc.mamizou.client.gui.DialogScreens;
import club.melvorio.mc.mamizou.client.gui.NPCEditorScreen;
import club.melvorio.mc.mamizou.client.gui.TaskLogScreen;
import club.melvorio.mc.mamizou.client.skin.ClientSkinTextures;
import club.melvorio.mc.mamizou.client.task.TaskClientCache;
import club.melvorio.mc.mamizou.network.packet.AIResponsePacket;
import club.melvorio.mc.mamizou.network.packet.ApiConfigSnapshotPacket;
import club.melvorio.mc.mamizou.network.packet.ApiProviderSyncPacket;
import club.melvorio.mc.mamizou.network.packet.ConversationHistoryPacket;
import club.melvorio.mc.mamizou.network.packet.DialogModeUpdatePacket;
import club.melvorio.mc.mamizou.network.packet.NpcDataUpdatedPacket;
import club.melvorio.mc.mamizou.network.packet.NpcRemovedPacket;
import club.melvorio.mc.mamizou.network.packet.OpenDialogPacket;
import club.melvorio.mc.mamizou.network.packet.OpenNpcEditorPacket;
import club.melvorio.mc.mamizou.network.packet.SuggestedQuestionsPacket;
import club.melvorio.mc.mamizou.network.packet.TaskListUpdatePacket;
import club.melvorio.mc.mamizou.network.packet.TaskLogSnapshotPacket;
import club.melvorio.mc.mamizou.network.packet.TaskStageAdvancePacket;
import club.melvorio.mc.mamizou.network.packet.VoiceStreamPartialPacket;
import club.melvorio.mc.mamizou.skin.SkinData;
import club.melvorio.mc.mamizou.storage.ApiConfigStorage;
import club.melvorio.mc.mamizou.storage.NPCStorage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * 客户端入站包统一分发入口。
 * <p>
 * 说明：<br>
 * - 所有 play_to_client 包的处理逻辑统一在此类中注册。<br>
 * - 通过 {@code ctx.enqueueWork(...)} 切回主线程后再访问 Minecraft 实例。<br>
 */
public final class ClientNetworkHandler {
    private ClientNetworkHandler() {}

    /**
     * 注册所有 play_to_client 通道声明。
     */
    public static void registerAllChannels(PayloadRegistrar r) {
        // AI 单段回复
        r.playToClient(AIResponsePacket.TYPE, AIResponsePacket.STREAM_CODEC, (p, ctx) -> {
            ctx.enqueueWork(() -> {
                DialogScreen screen = DialogScreens.get(p.npcId());
                // A reply for an NPC whose dialog is not open is dropped, not buffered. The
                // requestId, cancel flag and error fields are passed through unchanged for the
                // screen to interpret.
                if (screen != null) {
                    screen.updateWithAIResponse(p.reply(), p.suggestions(), p.requestId(), p.canceled(), p.errorType(), p.errorMessage());
                }
            });
        });

        // AI 建议问题
        r.playToClient(SuggestedQuestionsPacket.TYPE, SuggestedQuestionsPacket.STREAM_CODEC, (p, ctx) -> {
            ctx.enqueueWork(() -> {
                DialogScreen s = DialogScreens.get(p.npcId());
                if (s != null) s.applySuggestedQuestions(p.questions(), p.requestId());
            });
        });

        // 打开对话框
        r.playToClient(OpenDialogPacket.TYPE, OpenDialogPacket.STREAM_CODEC, (p, ctx) -> {
            // setScreen replaces whatever screen is current, so an open dialog for another NPC is
            // closed.
            ctx.enqueueWork(() -> Minecraft.getInstance().setScreen(new DialogScreen(p.npcId(), p.tasks())));
        });

        // NPC 更新
        r.playToClient(NpcDataUpdatedPacket.TYPE, NpcDataUpdatedPacket.STREAM_CODEC, (p, ctx) -> {
            ctx.enqueueWork(() -> {
                // Skin source and model type arrive as enum constant names and are turned back
                // with valueOf. valueOf throws on a name the client enum lacks, and then the
                // storage and texture steps below do not run for this packet.
                NPCStorage.NPCDef def = NPCStorage.build(p.npcId(), p.name(), SkinData.SourceType.valueOf(p.skinSourceType()), p.skinValue(), SkinData.ModelType.valueOf(p.modelType()), p.systemPrompt(), p.associatedTasks());
                NPCStorage.applyServerUpdate(def);
                // The texture cache entry is invalidated after storage holds the new definition,
                // so the next lookup for this id does not reuse a texture resolved from the old
                // skin.
                ClientSkinTextures.invalidate(p.npcId());
            });
        });

        // 删除通知
        r.playToClient(NpcRemovedPacket.TYPE, NpcRemovedPacket.STREAM_CODEC, (p, ctx) -> {
            ctx.enqueueWork(() -> {
                NPCStorage.clientRemove(p.npcId());
                ClientSkinTextures.invalidate(p.npcId());
            });
        });

        // 对话模式更新
        r.playToClient(DialogModeUpdatePacket.TYPE, DialogModeUpdatePacket.STREAM_CODEC, (p, ctx) -> {
            ctx.enqueueWork(() -> {
                // No DialogScreens lookup is done here. The static method receives the NPC id and
                // the three flags and decides itself what to update.
                DialogScreen.applyDialogModeUpdate(p.npcId(), p.taskMode(), p.showTaskButtons(), p.showQuestionSuggestions());
            });
        });

        // 任务列表刷新
        r.playToClient(TaskListUpdatePacket.TYPE, TaskListUpdatePacket.STREAM_CODEC, (p, ctx) -> {
            ctx.enqueueWork(() -> {
                DialogScreen s = DialogScreens.get(p.npcId());
                if (s != null) s.updateTaskList(p.tasks());
            });
        });

        // 阶段推进
        r.playToClient(TaskStageAdvancePacket.TYPE, TaskStageAdvancePacket.STREAM_CODEC, (p, ctx) -> {
            ctx.enqueueWork(() -> {
                // 写入客户端缓存
                TaskClientCache.add(p);
                // 基础提示
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null) {
                    // For example, taskId "t1" with completed=false and newStageIndex 2 gives
                    // "[Task] t1 advanced to stage 2". With a reward summary "5 gold", " Reward: 5
                    // gold" is appended.
                    String msg = p.completed() ? ("[Task] " + p.taskId() + " completed.") : ("[Task] " + p.taskId() + " advanced to stage " + p.newStageIndex());
                    if (!p.rewardSummary().isEmpty()) {
                        msg += " Reward: " + p.rewardSummary();
                    }
                    mc.player.sendSystemMessage(Component.literal(msg));
                }
            });
        });

        // 历史记录同步（更新当前打开的历史界面）
        r.playToClient(ConversationHistoryPacket.TYPE, ConversationHistoryPacket.STREAM_CODEC, (p, ctx) -> {
            ctx.enqueueWork(() -> {
                Screen current = Minecraft.getInstance().screen;
                if (current instanceof DialogHistoryScreen hs) {
                    // The NPC is matched by substring of the screen title, so id "a1" also matches
                    // a title containing "a12". History is applied only while a history screen is
                    // the current screen.
                    if (hs.getTitle().getString().contains(p.npcId())) {
                        hs.applyServerHistory(p.lines());
                    }
                }
            });
        });

        // 任务日志快照
        r.playToClient(TaskLogSnapshotPacket.TYPE, TaskLogSnapshotPacket.STREAM_CODEC, (p, ctx) -> {
            // Each snapshot opens the task log screen with the received entries.
            ctx.enqueueWork(() -> TaskLogScreen.open(p.entries()));
        });

        // 语音流态（partial/final）
        r.playToClient(VoiceStreamPartialPacket.TYPE, VoiceStreamPartialPacket.STREAM_CODEC, (p, ctx) -> {
            ctx.enqueueWork(() -> {
                DialogScreen s = DialogScreens.get(p.npcId());
                // Partial and final voice text share this path. isFinal is passed on for the
                // screen to tell them apart.
                if (s != null) s.applyVoiceStreamPartial(p.sessionId(), p.text(), p.isFinal());
            });
        });

        // API 提供商同步
        r.playToClient(ApiProviderSyncPacket.TYPE, ApiProviderSyncPacket.STREAM_CODEC, (p, ctx) -> {
            // Only the provider name is cached here; the rest of the API config is left unchanged.
            ctx.enqueueWork(() -> ClientApiConfigCache.updateProvider(p.providerName()));
        });

        // API 配置快照（无机密）
        r.playToClient(ApiConfigSnapshotPacket.TYPE, ApiConfigSnapshotPacket.STREAM_CODEC, (p, ctx) -> {
            ctx.enqueueWork(() -> {
                // 由快照构建配置，未知提供商回退为 OPENAI
                ApiConfigStorage.ApiConfig cfg = new ApiConfigStorage.ApiConfig();
                // Catching Exception covers both an unknown name (IllegalArgumentException) and a
                // null one (NullPointerException), so either yields OPENAI.
                try { cfg.provider = ApiConfigStorage.Provider.valueOf(p.provider()); } catch (Exception ignored) { cfg.provider = ApiConfigStorage.Provider.OPENAI; }
                cfg.base_url = p.baseUrl();
                cfg.provider_path = p.providerPath();
                cfg.model = p.model();
                // Non-positive limits mean "unset". For example, 0 or -1 becomes null, while 50
                // stays 50.
                cfg.max_messages = p.maxMessages() <= 0 ? null : p.maxMessages();
                cfg.max_chars = p.maxChars() <= 0 ? null : p.maxChars();
                cfg.volc_app_id = p.volcAppId();
                cfg.volc_cluster = p.volcCluster();
                cfg.volc_asr_workflow = p.volcWorkflow();
                cfg.volc_result_type = p.volcResultType();
                cfg.volc_show_utterances = p.volcShowUtterances();
                cfg.volc_recv_timeout_sec = p.volcRecvTimeoutSec();
                // 更新本地提供商缓存
                ClientApiConfigCache.updateProvider(cfg.provider.name());
                // Storage is updated before the config screen gets the snapshot. No key or token
                // values are copied into cfg; the screen only learns whether they exist and
                // whether secrets and config may be edited.
                ApiConfigStorage.updateFromServer(cfg);
                // 将快照交给配置屏
                ApiConfigScreen.applySnapshotNoSecrets(cfg, p.hasApiKey(), p.hasVolcToken(), p.secretsEditable(), p.configEditable());
            });
        });

        // 编辑器打开
        r.playToClient(OpenNpcEditorPacket.TYPE, OpenNpcEditorPacket.STREAM_CODEC, (p, ctx) -> {
            // The editor is opened for the given NPC id, replacing the current screen.
            ctx.enqueueWork(() -> Minecraft.getInstance().setScreen(new NPCEditorScreen(p.npcId())));
        });
    }
}
