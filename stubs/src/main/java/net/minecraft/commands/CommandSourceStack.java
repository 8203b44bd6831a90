// Stand-in for Minecraft 1.21.1's net.minecraft.commands.CommandSourceStack (only what the mods and the host call).
// A player's source prints its feedback as "[chat] ...", the server's as "[server] ...".
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import standin.host.Output;

public class CommandSourceStack {
    public static final String PLAYER_REQUIRED = "A player is required to run this command here";

    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, ServerPlayer playerOrNull, int permissionLevel) {
        this.server = server;
        this.player = playerOrNull;
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException(PLAYER_REQUIRED);
        return player;
    }

    /**
     * allowLogging is ignored here; Minecraft's also informs other operators when it is true.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        print(message.get());
    }

    /**
     * Printed without the red style Minecraft gives failures.
     */
    public void sendFailure(Component message) {
        print(message);
    }

    private void print(Component message) {
        Output.println((player != null ? "[chat] " : "[server] ") + message.getString());
    }
}
