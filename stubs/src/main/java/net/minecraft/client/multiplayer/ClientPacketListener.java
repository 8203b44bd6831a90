// Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.ClientPacketListener: send goes to the server
// through standin.host.Net (only what the mods call).
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import standin.host.Net;

public class ClientPacketListener {
    public void send(CustomPacketPayload payload) { Net.sendToServer(payload); }
}
