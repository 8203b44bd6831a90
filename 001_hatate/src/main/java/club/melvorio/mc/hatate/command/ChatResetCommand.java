/*
 * Registers an operator-only /chatreset command that resets the running player's AI conversation
 * through the mod's AI manager. The manager is fetched from the mod singleton on each use. The
 * reset runs only when the manager exists and reports itself configured; every other outcome sends
 * the player a coloured notice instead, and any exception becomes a command failure.
 */
package club.melvorio.mc.hatate.command;

import club.melvorio.mc.hatate.HatateMod;
import club.melvorio.mc.hatate.ai.AIManager;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public class ChatResetCommand {
    @SubscribeEvent
    public void register(RegisterCommandsEvent e) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("chatreset")
                .requires(src -> src.hasPermission(2))
                .executes(ctx -> {
                    try {
                        // Throws when the source is not a player, such as the server console; the
                        // catch below reports that with result 0.
                        ServerPlayer p = ctx.getSource().getPlayerOrException();
                        AIManager mgr = HatateMod.get().getAiManager();
                        if (mgr == null) {
                            p.sendSystemMessage(Component.literal("§cAI 管理器不可用"));
                            return 0;
                        }
                        if (HatateMod.get().getAiManager() == null) {
                            p.sendSystemMessage(Component.literal("§cAI 客户端未初始化"));
                            return 0;
                        }

                        if (HatateMod.get().getAiManager().isConfigured() && HatateMod.get().getAiManager() != null) {
                            if (HatateMod.get().getAiManager().isConfigured()) {
                                HatateMod.get().getAiManager().resetConversation(p);
                            } else {
                                p.sendSystemMessage(Component.literal("§eAI 未配置"));
                            }
                        } else {
                            p.sendSystemMessage(Component.literal("§eAI 未配置"));
                        }
                        // An unconfigured manager still returns 1 here; only a missing manager or
                        // an exception returns 0.
                        return 1;
                    } catch (Exception ex) {
                        // If the exception has no message, string concatenation shows the text
                        // null.
                        ctx.getSource().sendFailure(Component.literal("错误: " + ex.getMessage()));
                        return 0;
                    }
                });
        e.getDispatcher().register(root);
    }
}
