/*
 * Registers the "hatate" payloads with NeoForge under one protocol version string. Two payloads go
 * from client to server: the screenshot ack and the shutter. Four go from server to client: camera
 * state, postcard open, postcard question update and region hint. Each registration pairs a
 * payload's TYPE and STREAM_CODEC with its static handle method, so both sides must run this same
 * list for a payload to be sent or received.
 */
package club.melvorio.mc.hatate.network;

import club.melvorio.mc.hatate.network.packet.CameraRegionHintPacket;
import club.melvorio.mc.hatate.network.packet.CameraShootPacket;
import club.melvorio.mc.hatate.network.packet.ClientScreenshotAckPacket;
import club.melvorio.mc.hatate.network.packet.OpenPostcardPacket;
import club.melvorio.mc.hatate.network.packet.SyncCameraStatePacket;
import club.melvorio.mc.hatate.network.packet.UpdatePostcardQuestionPacket;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public class PacketHandler {

    /**
     * Client and server compare this version when they connect. If any codec below changes its
     * byte layout, change this string, so that sides with different builds are refused instead of
     * misreading payloads.
     */
    private static final String PROTOCOL = "9";

    public static void register(RegisterPayloadHandlersEvent event) {
        var registrar = event.registrar("hatate")
                .versioned(PROTOCOL);

        // playToServer means only the client may send this, and the handler runs when the server
        // receives it.
        registrar.playToServer(
            ClientScreenshotAckPacket.TYPE,
            ClientScreenshotAckPacket.STREAM_CODEC,
            (payload, context) -> ClientScreenshotAckPacket.handle(payload, context)
        );

        registrar.playToServer(
            CameraShootPacket.TYPE,
            CameraShootPacket.STREAM_CODEC,
            (payload, context) -> CameraShootPacket.handle(payload, context)
        );

        // playToClient means only the server may send this, and the handler runs on the receiving
        // client.
        registrar.playToClient(
            SyncCameraStatePacket.TYPE,
            SyncCameraStatePacket.STREAM_CODEC,
            (payload, context) -> SyncCameraStatePacket.handle(payload, context)
        );

        registrar.playToClient(
            OpenPostcardPacket.TYPE,
            OpenPostcardPacket.STREAM_CODEC,
            (payload, context) -> OpenPostcardPacket.handle(payload, context)
        );

        registrar.playToClient(
            UpdatePostcardQuestionPacket.TYPE,
            UpdatePostcardQuestionPacket.STREAM_CODEC,
            (payload, context) -> UpdatePostcardQuestionPacket.handle(payload, context)
        );

        registrar.playToClient(
            CameraRegionHintPacket.TYPE,
            CameraRegionHintPacket.STREAM_CODEC,
            (payload, context) -> CameraRegionHintPacket.handle(payload, context)
        );
    }

}
