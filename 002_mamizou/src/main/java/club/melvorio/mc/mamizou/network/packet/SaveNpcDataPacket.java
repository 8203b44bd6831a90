/*
 * Carries an NPC's edited fields under mamizou:save_npc_data, in the same layout as the
 * data-updated packet, and turns them into an NPCStorage.NPCDef through toDef. The codec writes
 * six strings and a VarInt-counted task list, and the reader checks that count before it allocates
 * the list. toDef then parses the skin source and model strings into SkinData enums.
 */
package club.melvorio.mc.mamizou.network.packet;

import club.melvorio.mc.mamizou.skin.SkinData;
import club.melvorio.mc.mamizou.storage.NPCStorage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SaveNpcDataPacket(
        String id,
        String name,
        String skinSourceType,
        String skinValue,
        String modelType,
        String systemPrompt,
        List<String> associatedTasks
) implements CustomPacketPayload {

    public static final Type<SaveNpcDataPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("mamizou", "save_npc_data")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SaveNpcDataPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeUtf(pkt.id);
                buf.writeUtf(pkt.name);
                buf.writeUtf(pkt.skinSourceType);
                buf.writeUtf(pkt.skinValue);
                buf.writeUtf(pkt.modelType);
                buf.writeUtf(pkt.systemPrompt);
                // A null task list is written as 0 with no entries, so a decoded packet always
                // holds a non-null list.
                buf.writeVarInt(pkt.associatedTasks == null ? 0 : pkt.associatedTasks.size());
                if (pkt.associatedTasks != null) {
                    for (String s : pkt.associatedTasks) buf.writeUtf(s);
                }
            },
            buf -> {
                String id = buf.readUtf();
                String name = buf.readUtf();
                String srcType = buf.readUtf();
                String value = buf.readUtf();
                String model = buf.readUtf();
                String prompt = buf.readUtf();
                int n = buf.readVarInt();
                // Each task id takes at least one byte, so a count below zero or past the bytes left
                // is refused before the list is allocated.
                if (n < 0 || n > buf.readableBytes())
                    throw new IllegalArgumentException("Task count out of range: " + n + " (bytes left " + buf.readableBytes() + ")");
                List<String> tasks = new ArrayList<>(n);
                for (int i = 0; i < n; i++) tasks.add(buf.readUtf());
                return new SaveNpcDataPacket(id, name, srcType, value, model, prompt, tasks);
            }
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Copies id, name and prompt unchanged; the skin becomes one SkinData built from the source
     * type, the value and the model type.
     */
    public NPCStorage.NPCDef toDef() {
        NPCStorage.NPCDef def = new NPCStorage.NPCDef();
        def.id = this.id;
        def.name = this.name;
        // Enum.valueOf matches constant names exactly and is case-sensitive; a value that names no
        // constant throws IllegalArgumentException, which aborts toDef.
        SkinData.SourceType st = SkinData.SourceType.valueOf(this.skinSourceType);
        SkinData.ModelType mt = SkinData.ModelType.valueOf(this.modelType);
        def.skin = new SkinData(st, this.skinValue, mt);
        def.systemPrompt = this.systemPrompt;
        // Clearing first makes the definition hold exactly this packet's tasks, whatever the
        // NPCDef constructor put in the list; null tasks leave it empty.
        def.associatedTasks.clear();
        if (this.associatedTasks != null) def.associatedTasks.addAll(this.associatedTasks);
        return def;
    }
}
