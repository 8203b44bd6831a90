// Stand-in for Minecraft 1.21.1's net.minecraft.server.MinecraftServer: the integrated server the host runs
// (only what the mods and the host call). Its tasks run on the host's one game thread.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

import standin.host.GameThread;

public class MinecraftServer {
    private final GameRules gameRules = new GameRules();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands;

    /** Host: a server with its overworld, its player list and the given command tree. */
    public MinecraftServer(Commands commands) {
        this.commands = commands;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    /** Runs the task on the game thread: at once when already there, else queued. */
    public void execute(Runnable task) {
        if (GameThread.isGameThread()) task.run();
        else GameThread.submit(task);
    }

    public PlayerList getPlayerList() { return playerList; }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public GameRules getGameRules() { return gameRules; }

    public Commands getCommands() { return commands; }

    /** The server's own source: permission level 4; its feedback is printed as [server]. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4);
    }
}
