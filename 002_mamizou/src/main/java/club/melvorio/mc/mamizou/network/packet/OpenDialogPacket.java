/*
 * Sends an NPC id and a list of task strings under mamizou:open_dialog. They are encoded as the
 * id, a VarInt count, and then each task in list order.
 */
package club.melvorio.mc.mamizou.network.packet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenDialogPacket(String npcId, List<String> tasks) implements CustomPacketPayload {
    public static final Type<OpenDialogPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("mamizou", "open_dialog"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenDialogPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeUtf(pkt.npcId());
                // The task list must not be null here, since size() and the loop run on it
                // directly; pass an empty list when there are no tasks.
                buf.writeVarInt(pkt.tasks().size());
                for (String s : pkt.tasks()) {
                    buf.writeUtf(s);
                }
            },
            buf -> {
                String id = buf.readUtf();
                // This count decides how many strings are read next; an empty list round-trips as
                // 0 with no strings after it.
                int sz = buf.readVarInt();
                List<String> list = new ArrayList<>(sz);
                for (int i = 0; i < sz; i++) list.add(buf.readUtf());
                return new OpenDialogPacket(id, list);
            }
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
