/*
 * Replaces the question text of a postcard on the client, keyed by shot id. The handler first
 * records the text with PostcardService.keepCaption, whatever screen is showing. Then, only if the
 * current screen is a PostcardScreen that reports the same shot id, it calls that screen's
 * updateQuestion. Both screen methods are reached by reflection on their declared names. Errors in
 * the screen step are logged as warnings and not rethrown.
 */
package club.melvorio.mc.hatate.network.packet;

import club.melvorio.mc.hatate.HatateMod;
import club.melvorio.mc.hatate.client.postcard.PostcardService;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record UpdatePostcardQuestionPacket(long shotId, String newQuestion) implements CustomPacketPayload {

    public static final Type<UpdatePostcardQuestionPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("hatate", "update_postcard_question")
    );

    /**
     * Encodes the shot id as VAR_LONG and then the new question as a UTF-8 string. The decoder
     * uses the same order.
     */
    public static final StreamCodec<FriendlyByteBuf, UpdatePostcardQuestionPacket> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_LONG, UpdatePostcardQuestionPacket::shotId,
        ByteBufCodecs.STRING_UTF8, UpdatePostcardQuestionPacket::newQuestion,
        UpdatePostcardQuestionPacket::new
    );

    /**
     * Changes the question on an open PostcardScreen that shows the same shot, or keeps it for the
     * shot whose screen is still to open. Every other case returns quietly without logging.
     */
    public static void handle(UpdatePostcardQuestionPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Checking the distribution first means a dedicated server never touches the client
            // types below.
            if (FMLLoader.getDist() != Dist.CLIENT) return;
            var mc = Minecraft.getInstance();
            if (mc == null) return;
            // Storing the caption comes before the screen checks. That way the text is kept even
            // when no screen, or some other screen, is open at that moment.
            PostcardService.keepCaption(packet.shotId(), packet.newQuestion());

            if (mc.screen == null) return;
            try {
                Class<?> screenClazz = Class.forName("club.melvorio.mc.hatate.client.screen.PostcardScreen");
                // The isInstance test comes before the method lookups, so any other screen returns
                // quietly instead of throwing.
                if (!screenClazz.isInstance(mc.screen)) return;
                // getDeclaredMethod only sees methods declared on PostcardScreen itself. A getter
                // that is only inherited would throw NoSuchMethodException, which is caught and
                // logged below.
                var shotIdGetter = screenClazz.getDeclaredMethod("getShotId");
                // The boxed Long result is unboxed for the comparison. A null return would throw
                // NullPointerException into the catch below.
                long current = (Long) shotIdGetter.invoke(mc.screen);
                if (current != packet.shotId()) return; // 不是当前展示的那张

                var updateMethod = screenClazz.getDeclaredMethod("updateQuestion", String.class);
                updateMethod.invoke(mc.screen, packet.newQuestion());
            } catch (Exception e) {
                HatateMod.getLogger().warn("Update postcard question failed: " + e.getMessage());
            }
        });
    }

    /**
     * Safe to send before or after the postcard opens, since handle keeps the caption in either
     * case.
     */
    public static void send(ServerPlayer player, long shotId, String question) {
        player.connection.send(new UpdatePostcardQuestionPacket(shotId, question));
    }

    @Override
    public Type<UpdatePostcardQuestionPacket> type() {
        return TYPE;
    }
}
