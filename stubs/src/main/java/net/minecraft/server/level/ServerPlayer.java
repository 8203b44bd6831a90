// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerPlayer (only what the mods and the host call).
// What the player reads is printed: [chat] for chat lines, [actionbar] for the action bar.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

import standin.host.Output;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    @Override
    public MinecraftServer getServer() { return server; }

    public int getPermissionLevel() { return permissionLevel; }

    /** Host: /op, /deop and login set it. */
    public void setPermissionLevel(int level) { this.permissionLevel = level; }

    @Override
    public boolean hasPermissions(int level) { return permissionLevel >= level; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, permissionLevel);
    }

    @Override
    public void sendSystemMessage(Component message) {
        Output.println("[chat] " + message.getString());
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        Output.println((actionBar ? "[actionbar] " : "[chat] ") + message.getString());
    }
}
