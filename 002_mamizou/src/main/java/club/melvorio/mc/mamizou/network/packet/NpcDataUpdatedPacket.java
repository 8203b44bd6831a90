/*
 * Carries one NPC's editable fields under the mamizou:npc_data_updated id: six strings, then a
 * VarInt-counted list of task strings. The private write and read methods back STREAM_CODEC and
 * must list the fields in the same order, because nothing on the wire marks where one field ends
 * and the next begins.
 */
package club.melvorio.mc.mamizou.network.packet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record NpcDataUpdatedPacket(
        String npcId,
        String name,
        String skinSourceType,
        String skinValue,
        String modelType,
        String systemPrompt,
        List<String> associatedTasks
) implements CustomPacketPayload {
    public static final Type<NpcDataUpdatedPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mamizou", "npc_data_updated")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, NpcDataUpdatedPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> write(buf, pkt),
            NpcDataUpdatedPacket::read
    );

    private static void write(RegistryFriendlyByteBuf buf, NpcDataUpdatedPacket p) {
        buf.writeUtf(p.npcId);
        buf.writeUtf(p.name);
        buf.writeUtf(p.skinSourceType);
        buf.writeUtf(p.skinValue);
        buf.writeUtf(p.modelType);
        buf.writeUtf(p.systemPrompt);
        // A null task list goes out as a count of 0, so the reader rebuilds it as an empty
        // ArrayList rather than null.
        List<String> tasks = p.associatedTasks == null ? List.of() : p.associatedTasks;
        buf.writeVarInt(tasks.size());
        for (String s : tasks) {
            buf.writeUtf(s);
        }
    }

    private static NpcDataUpdatedPacket read(RegistryFriendlyByteBuf buf) {
        String id = buf.readUtf();
        String name = buf.readUtf();
        String src = buf.readUtf();
        String value = buf.readUtf();
        String model = buf.readUtf();
        String prompt = buf.readUtf();
        // The count read here sizes the list and drives the loop; with n = 2, exactly two more
        // strings are read after the prompt.
        int n = buf.readVarInt();
        List<String> tasks = new ArrayList<>(n);
        for (int i = 0; i < n; i++) tasks.add(buf.readUtf());
        return new NpcDataUpdatedPacket(id, name, src, value, model, prompt, tasks);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
