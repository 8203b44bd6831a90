package club.melvorio.mc.mamizou.dialogue.events;

import club.melvorio.mc.mamizou.api.internal.AIErrorType;
import club.melvorio.mc.mamizou.core.events.MamizouEvent;

import java.util.UUID;

/**
 * Domain Event：一次对话请求处理完成（成功/失败/取消均可）。
 */
public record DialogueResponseReady(
        String npcId,
        UUID player,
        int requestId,
        boolean canceled,
        AIErrorType errorType,
        String reply,
        boolean hidden
) implements MamizouEvent {}
