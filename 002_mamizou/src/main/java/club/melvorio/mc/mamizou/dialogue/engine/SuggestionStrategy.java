/*
 * Builds the model context for suggestion requests from history, system prompt, last user message
 * and a pair limit.
 */
package club.melvorio.mc.mamizou.dialogue.engine;

import club.melvorio.mc.mamizou.api.model.ChatMessage;

import java.util.List;

interface SuggestionStrategy {
    List<ChatMessage> buildContext(ConversationHistory history, String systemPrompt, String userMessage, int pairs);
}
