// Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.ClientLevel: the client's copy of a dimension
// (isClientSide true; the host keeps no entities in it).
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, GameRules gameRules) {
        super(dimension, true, gameRules);
    }
}
