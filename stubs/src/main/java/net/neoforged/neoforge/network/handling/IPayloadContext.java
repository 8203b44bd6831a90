// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext (only what the mods call).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The sending player (to server), or the receiving client's player (to client). */
    Player player();

    /** Runs the task on the game thread. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
