/*
 * Builds the message list for a suggestion request from a conversation. It puts system context
 * first, then the latest user and assistant messages in time order, then the pending user text
 * when it is not already last.
 */
package club.melvorio.mc.mamizou.dialogue.engine;

import club.melvorio.mc.mamizou.api.model.ChatMessage;
import club.melvorio.mc.mamizou.dialogue.model.ExtMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 默认建议策略：
 * 1. 从历史中提取未隐藏的 system 消息作为基础上下文；若不存在 system，则注入当前 systemPrompt。
 * 2. 按时间倒序收集最近 assistant / user 消息，每类最多 pairs 条；再反转恢复时间顺序。
 * 3. 若 lastUserMessage 非空且与最近一条收集到的消息内容不同，追加在末尾。
 */
final class DefaultSuggestionStrategy implements SuggestionStrategy {
    @Override
    public List<ChatMessage> buildContext(ConversationHistory history, String systemPrompt, String lastUserMessage, int pairs) {
        List<ChatMessage> ctx = new ArrayList<>();
        // 基础 system
        boolean hasSystem = history.all().stream().anyMatch(e -> e.role == ChatMessage.Role.system);
        // If the history has any system message, the else branch runs even when systemPrompt is
        // set. If all such messages are hidden, the context gets no system message. With no system
        // message and a blank prompt, the else branch adds nothing.
        if (!hasSystem && systemPrompt != null && !systemPrompt.isBlank()) {
            ctx.add(new ChatMessage(ChatMessage.Role.system, systemPrompt));
        } else {
            // 已存在的 system 直接添加（保持顺序）
            for (ExtMessage e : history.all()) {
                if (e.role == ChatMessage.Role.system && !e.hidden) {
                    ctx.add(e.toChatMessage());
                }
            }
        }
        // 收集最近消息
        List<ChatMessage> linear = new ArrayList<>();
        // Hidden messages are included in this scan, so a hidden assistant reply can be picked as
        // a recent message.
        for (ExtMessage e : history.all()) {
            linear.add(e.toChatMessage());
        }
        List<ChatMessage> reversed = new ArrayList<>(linear);
        Collections.reverse(reversed);
        // 逆序扫描抓取
        int gotUser = 0, gotAssistant = 0;
        List<ChatMessage> recent = new ArrayList<>();
        for (ChatMessage m : reversed) {
            // Example with pairs 2 and history u1 a1 u2 a2 u3: the reverse scan takes u3 a2 u2 a1,
            // then stops, and reversing gives a1 u2 a2 u3. When pairs is zero or below, the first
            // pass breaks and nothing is collected.
            if (m.getRole() == ChatMessage.Role.assistant && gotAssistant < pairs) { recent.add(m); gotAssistant++; }
            else if (m.getRole() == ChatMessage.Role.user && gotUser < pairs) { recent.add(m); gotUser++; }
            if (gotUser >= pairs && gotAssistant >= pairs) break;
        }
        Collections.reverse(recent);
        ctx.addAll(recent);
        // 处理最后 user 消息（若还没包含则追加）
        if (lastUserMessage != null && !lastUserMessage.isBlank()) {
            // Only the content of the last collected message is compared, whatever its role, so an
            // assistant message with identical text also prevents the append.
            if (recent.isEmpty() || !lastUserMessage.equals(recent.get(recent.size()-1).getContent())) {
                ctx.add(new ChatMessage(ChatMessage.Role.user, lastUserMessage));
            }
        }
        return ctx;
    }
}
