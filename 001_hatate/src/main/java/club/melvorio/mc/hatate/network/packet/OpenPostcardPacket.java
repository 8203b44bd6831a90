/*
 * Tells the client to open a postcard for one shot, with its region, distance and question. The
 * server wraps the values with send. On a client distribution, handle queues main-thread work that
 * calls PostcardService.requestOpen through reflection, so no client class is linked here. The
 * same shotId later lets UpdatePostcardQuestionPacket change the question of this card. Failures
 * are logged as warnings and not rethrown.
 */
package club.melvorio.mc.hatate.network.packet;

import club.melvorio.mc.hatate.HatateMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OpenPostcardPacket(long shotId, String region, double distance, String question) implements CustomPacketPayload {

    public static final Type<OpenPostcardPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("hatate", "open_postcard")
    );

    /**
     * Fields are written and read in this fixed order: VAR_LONG id, string region, 8-byte double
     * distance, string question. The decoded values go to the constructor in record order, so
     * reordering either side breaks decoding. VAR_LONG keeps small non-negative ids short; for
     * example, id 5 takes one byte.
     */
    public static final StreamCodec<FriendlyByteBuf, OpenPostcardPacket> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_LONG, OpenPostcardPacket::shotId,
        ByteBufCodecs.STRING_UTF8, OpenPostcardPacket::region,
        ByteBufCodecs.DOUBLE, OpenPostcardPacket::distance,
        ByteBufCodecs.STRING_UTF8, OpenPostcardPacket::question,
        OpenPostcardPacket::new
    );

    public static void handle(OpenPostcardPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (FMLLoader.getDist() == Dist.CLIENT) {
                try {
                    var clientService = Class.forName("club.melvorio.mc.hatate.client.postcard.PostcardService");
                    // The parameter list must match requestOpen exactly, with primitive long and
                    // double rather than boxed types, or getMethod throws NoSuchMethodException.
                    var requestMethod = clientService.getMethod("requestOpen", long.class, String.class, double.class, String.class);
                    // invoke boxes the arguments and unboxes them for the static method, which
                    // gets a null receiver.
                    requestMethod.invoke(null, packet.shotId, packet.region, packet.distance, packet.question);
                } catch (Exception e) {
                    // Only the exception message is logged. Errors thrown inside requestOpen
                    // arrive wrapped in an InvocationTargetException, whose own message may be
                    // null.
                    HatateMod.getLogger().warn("Schedule postcard failed: " + e.getMessage());
                }
            }
        });
    }

    public static void send(ServerPlayer player, long shotId, String region, double distance, String question) {
        player.connection.send(new OpenPostcardPacket(shotId, region, distance, question));
    }

    @Override
    public Type<OpenPostcardPacket> type() {
        return TYPE;
    }
}
