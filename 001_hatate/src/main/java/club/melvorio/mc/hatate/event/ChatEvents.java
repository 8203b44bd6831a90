/*
 * Handles chat according to each player's mode. Players in public mode chat normally and reach the
 * AI only when their message contains the configured trigger keyword. Players in private mode have
 * the message hidden from everyone else, shown back to themselves alone and always passed to the
 * AI.
 */
package club.melvorio.mc.hatate.event;

import club.melvorio.mc.hatate.HatateMod;
import club.melvorio.mc.hatate.config.HatateServerConfig;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.ServerChatEvent;

public class ChatEvents {
  private final HatateMod mod;

  public ChatEvents(HatateMod mod) {
    this.mod = mod;
  }

  @SubscribeEvent
  public void onChat(ServerChatEvent e) {
    ServerPlayer player = e.getPlayer();
    String msg = e.getMessage().getString();
    boolean publicMode = mod.getPlayerModeManager().isPublic(player.getUUID());
    String keyword = HatateServerConfig.CHAT_TRIGGER_KEYWORD.get();
    if (publicMode) {
      if (msg.contains(keyword)) {
        // The third argument carries the mode: true here, false in the private branch.
        mod.getAiManager().requestChat(player, msg, true);
      }
      // 公开模式：不拦截原始聊天
    } else {
      // 私密模式：只对自己可见
      e.setCanceled(true);
      // 展示玩家聊天消息给自己
      player.sendSystemMessage(Component.literal("§7[私密] " + player.getName().getString() + ": " + msg));
      // 私密模式交由 AI 处理
      mod.getAiManager().requestChat(player, msg, false);
    }
  }
}
