// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerLevel: a server dimension holding its entities.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false, server.getGameRules());
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    /** Host, once a tick: the game time advances and every entity but the players ticks. */
    public void tick() {
        gameTime++;
        for (Entity e : getAllEntities()) {
            if (!(e instanceof Player) && !e.isRemoved()) e.tick();
        }
    }
}
