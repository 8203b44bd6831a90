// Stand-in for Minecraft 1.21.1's net.minecraft.client.player.LocalPlayer: the client's player. What it shows the
// player is printed: [chat] for chat lines, [actionbar] for the action bar.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import standin.host.Output;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        Output.println((actionBar ? "[actionbar] " : "[chat] ") + message.getString());
    }

    @Override
    public void sendSystemMessage(Component message) {
        Output.println("[chat] " + message.getString());
    }
}
