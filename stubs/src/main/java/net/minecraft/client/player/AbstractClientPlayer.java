// Stand-in for Minecraft 1.21.1's net.minecraft.client.player.AbstractClientPlayer (only what the mods call).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** Every player has the default skin on the host. */
    public PlayerSkin getSkin() { return DefaultPlayerSkin.getDefaultSkin(); }
}
