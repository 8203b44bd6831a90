// Stand-in for Minecraft 1.21.1's net.minecraft.commands.Commands: the server's dispatcher and prefixed-command runner.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

public class Commands {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {}

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs the command (a leading '/' is stripped); a failure is sent to the source. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String cmd = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(cmd, source);
        } catch (CommandSyntaxException e) {
            // As in chat: the message, then up to ten characters before the error, the rest of the input and "<--[HERE]".
            source.sendFailure(Component.literal(e.getRawMessage()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                String in = e.getInput();
                int i = Math.min(in.length(), e.getCursor());
                source.sendFailure(Component.literal((i > 10 ? "..." : "") + in.substring(Math.max(0, i - 10), i)
                        + in.substring(i) + "<--[HERE]"));
            }
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", cmd, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }
}
