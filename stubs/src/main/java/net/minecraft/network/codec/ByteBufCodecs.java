// Stand-in for Minecraft 1.21.1's net.minecraft.network.codec.ByteBufCodecs (only what the mods call).
// The real buffer type of these constants is netty's ByteBuf; here it is FriendlyByteBuf, the base of every buffer.
package net.minecraft.network.codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

public interface ByteBufCodecs {
    StreamCodec<FriendlyByteBuf, Boolean> BOOL = StreamCodec.of(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);
    StreamCodec<FriendlyByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    StreamCodec<FriendlyByteBuf, Long> VAR_LONG = StreamCodec.of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong);
    StreamCodec<FriendlyByteBuf, Double> DOUBLE = StreamCodec.of(FriendlyByteBuf::writeDouble, FriendlyByteBuf::readDouble);
    StreamCodec<FriendlyByteBuf, String> STRING_UTF8 = StreamCodec.of(FriendlyByteBuf::writeUtf, FriendlyByteBuf::readUtf);

    /** VarInt count, then each element. */
    static <B extends FriendlyByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return element -> StreamCodec.of((buf, list) -> {
            buf.writeVarInt(list.size());
            for (V v : list) element.encode(buf, v);
        }, buf -> {
            int n = buf.readVarInt();
            List<V> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) out.add(element.decode(buf));
            return out;
        });
    }
}
