/*
 * Forwards dialogue responses that are not canceled, not hidden and free of errors from the global
 * event bus to the task manager as NPC interactions. Before forwarding, it resolves the event's
 * player to an online server player.
 */
package club.melvorio.mc.mamizou.task.runtime;

import club.melvorio.mc.mamizou.api.internal.AIErrorType;
import club.melvorio.mc.mamizou.core.events.GlobalEventBus;
import club.melvorio.mc.mamizou.dialogue.events.DialogueResponseReady;

import net.neoforged.neoforge.server.ServerLifecycleHooks;

final class DialogueTaskBridge {
    private DialogueTaskBridge(){}

    private static volatile boolean INIT = false;

    /**
     * Double-checked locking on the volatile flag registers the listener once, even when init is
     * called repeatedly or from several threads.
     */
    static void init() {
        if (INIT) return;
        synchronized (DialogueTaskBridge.class) {
            if (INIT) return;
            GlobalEventBus.register(DialogueResponseReady.class, DialogueTaskBridge::onDialogueResponse);
            INIT = true;
        }
    }

    private static void onDialogueResponse(DialogueResponseReady ev) {
        if (ev.canceled()) return; // 已被取消
        // 跳过隐藏提问，不应人为推进对话目标
        if (ev.hidden()) return;
        // 仅在对话成功时作为交互推进
        if (ev.errorType() != AIErrorType.NONE) return;
        // 通过服务器获取在线玩家实体
        var server = ServerLifecycleHooks.getCurrentServer();
        // With no running server or an offline player, the event is dropped and no objective
        // progresses.
        if (server == null) return;
        var sp = server.getPlayerList().getPlayer(ev.player());
        if (sp == null) return;
        TaskManager.get().onDialogueInteraction(sp, ev.npcId());
    }
}
