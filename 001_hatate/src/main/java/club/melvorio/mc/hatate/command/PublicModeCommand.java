/*
 * Registers /publicmode, which lets a player read or change whether their chat mode is public (公开)
 * or private (私密). Bare /publicmode and the toggle, on, off and status branches each resolve the
 * executing player. They then read or write that player's flag in the mod's player mode manager,
 * keyed by UUID, and echo the resulting mode back. A non-player source makes getPlayerOrException
 * throw a CommandSyntaxException, which propagates to the command dispatcher as an error.
 */
package club.melvorio.mc.hatate.command;

import club.melvorio.mc.hatate.HatateMod;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public class PublicModeCommand {
    @SubscribeEvent
    public void register(RegisterCommandsEvent e) {
        // There is no requires clause, so every player may run every branch; bare /publicmode
        // behaves exactly like /publicmode toggle.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("publicmode")
                .executes(ctx -> toggle(ctx.getSource()))
                .then(Commands.literal("toggle").executes(ctx -> toggle(ctx.getSource())))
                .then(Commands.literal("on").executes(ctx -> set(ctx.getSource(), true)))
                .then(Commands.literal("off").executes(ctx -> set(ctx.getSource(), false)))
                .then(Commands.literal("status").executes(ctx -> status(ctx.getSource())));

        e.getDispatcher().register(root);
    }

    private int toggle(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        // Toggling reads the stored flag and writes its inverse: a player whose isPublic is false
        // becomes public and is told 公开.
        boolean publicMode = !HatateMod.get().getPlayerModeManager().isPublic(p.getUUID());
        HatateMod.get().getPlayerModeManager().setPublic(p.getUUID(), publicMode);
        p.sendSystemMessage(Component.literal("§a聊天模式已切换为: " + (publicMode ? "公开" : "私密")));
        return 1;
    }

    /**
     * Unlike toggle, set writes the requested value even when it equals the current one, and still
     * returns 1.
     */
    private int set(CommandSourceStack src, boolean publicMode) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        HatateMod.get().getPlayerModeManager().setPublic(p.getUUID(), publicMode);
        p.sendSystemMessage(Component.literal("§a聊天模式已设置为: " + (publicMode ? "公开" : "私密")));
        return 1;
    }

    /**
     * Only reads the flag, so it never changes the player's mode.
     */
    private int status(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        boolean publicMode = HatateMod.get().getPlayerModeManager().isPublic(p.getUUID());
        p.sendSystemMessage(Component.literal("§e当前聊天模式: " + (publicMode ? "公开" : "私密")));
        return 1;
    }
}
