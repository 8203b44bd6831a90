/*
 * Server-to-client payload carrying an AI reply, suggestions, the request id, a cancel flag and
 * error details, encoded by a hand-written codec. The write method swaps in defaults for nulls, so
 * a decoded packet holds no null strings or lists. The read method must consume fields in exactly
 * the order the write method emits them.
 */
package club.melvorio.mc.mamizou.network.packet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 数据包：服务端发送 AI 返回内容到客户端（包含回复文本和对话建议）
 * 网络层仅传输原始数据，不暴露 Adventure 类型
 */
public record AIResponsePacket(String npcId, String reply, List<String> suggestions, int requestId, boolean canceled, String errorType, String errorMessage) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<AIResponsePacket> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("mamizou", "ai_response"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AIResponsePacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> write(buf, packet),
            buf -> read(buf)
    );

    private static void write(RegistryFriendlyByteBuf buf, AIResponsePacket p) {
        buf.writeUtf(p.npcId());
        buf.writeUtf(p.reply() == null ? "" : p.reply());

        // The list is sent as a VarInt count followed by each entry, with null entries written as
        // "". For example, ["a", null] goes out as 2, "a", "".
        List<String> list = p.suggestions() == null ? List.of() : p.suggestions();
        buf.writeVarInt(list.size());
        for (String s : list) {
            buf.writeUtf(s == null ? "" : s);
        }

        buf.writeVarInt(p.requestId());
        buf.writeBoolean(p.canceled());
        // A null error type is sent as "UNKNOWN", so the receiver cannot tell null from an
        // explicit "UNKNOWN".
        buf.writeUtf(p.errorType() == null ? "UNKNOWN" : p.errorType());
        buf.writeUtf(p.errorMessage() == null ? "" : p.errorMessage());
    }

    private static AIResponsePacket read(RegistryFriendlyByteBuf buf) {
        String npcId = buf.readUtf();
        String reply = buf.readUtf();

        int sz = buf.readVarInt();
        // The count read from the buffer fixes how many strings follow, so it must match the size
        // written by the write method.
        List<String> suggestions = new ArrayList<>(sz);
        for (int i = 0; i < sz; i++) {
            suggestions.add(buf.readUtf());
        }

        int requestId = buf.readVarInt();
        boolean canceled = buf.readBoolean();
        String errorType = buf.readUtf();
        String errorMessage = buf.readUtf();

        return new AIResponsePacket(npcId, reply, suggestions, requestId, canceled, errorType, errorMessage);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
