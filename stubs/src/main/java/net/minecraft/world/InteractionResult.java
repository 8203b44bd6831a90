// Stand-in for Minecraft 1.21.1's net.minecraft.world.InteractionResult (only what the mods and the host use).
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, PASS;

    public boolean consumesAction() { return this == SUCCESS || this == CONSUME; }
}
