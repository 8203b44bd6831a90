/*
 * Asks the server for the task log by sending a RequestTaskLogPacket, but only when a local player
 * exists.
 */
package club.melvorio.mc.mamizou.client.task;

import club.melvorio.mc.mamizou.network.packet.RequestTaskLogPacket;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 客户端便捷逻辑。
 */
public final class TaskLogClient {
    private TaskLogClient() {}

    public static void requestAndOpen() {
        if (Minecraft.getInstance().player == null) return;
        PacketDistributor.sendToServer(new RequestTaskLogPacket());
    }
}
