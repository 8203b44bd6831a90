/*
 * Sends an NPC id and its task list under mamizou:task_list_update, in the same id, count and
 * strings layout as the open-dialog packet.
 */
package club.melvorio.mc.mamizou.network.packet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TaskListUpdatePacket(String npcId, List<String> tasks) implements CustomPacketPayload {
    public static final Type<TaskListUpdatePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mamizou", "task_list_update")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, TaskListUpdatePacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeUtf(pkt.npcId());
                // The list must be non-null because size() and the loop run on it directly; an
                // empty list writes a single zero byte for the count.
                buf.writeVarInt(pkt.tasks().size());
                for (String s : pkt.tasks()) {
                    buf.writeUtf(s);
                }
            },
            buf -> {
                String id = buf.readUtf();
                // The VarInt count fixes how many strings follow; with size = 3, three task ids
                // are read and the buffer ends up just past the last one.
                int size = buf.readVarInt();
                List<String> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    list.add(buf.readUtf());
                }
                return new TaskListUpdatePacket(id, list);
            }
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
