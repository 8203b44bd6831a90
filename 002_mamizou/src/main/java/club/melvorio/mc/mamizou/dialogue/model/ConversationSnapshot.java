package club.melvorio.mc.mamizou.dialogue.model;

import club.melvorio.mc.mamizou.api.model.ChatMessage;

import java.util.List;

/**
 * Snapshot of conversation that should be visible in UI.
 */
public record ConversationSnapshot(List<ChatMessage> visibleMessages, int latestRequestId) {}
