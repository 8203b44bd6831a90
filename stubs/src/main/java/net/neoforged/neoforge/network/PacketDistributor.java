// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor: routes through the host's Net.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import standin.host.Net;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Net.sendToServer(payload);
        for (CustomPacketPayload p : payloads) Net.sendToServer(p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Net.sendToPlayer(player, payload);
        for (CustomPacketPayload p : payloads) Net.sendToPlayer(player, p);
    }
}
