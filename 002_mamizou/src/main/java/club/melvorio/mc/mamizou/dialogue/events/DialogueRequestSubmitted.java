package club.melvorio.mc.mamizou.dialogue.events;

import club.melvorio.mc.mamizou.core.events.MamizouEvent;

import java.util.UUID;

/**
 * Domain Event：玩家发送一条“对话请求”（用户消息）。
 */
public record DialogueRequestSubmitted(
        String npcId,
        UUID player,
        int requestId,
        String userMessage
) implements MamizouEvent {}
