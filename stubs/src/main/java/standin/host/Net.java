// Stand-in host hub: the payloads PayloadRegistrar registered, and their routing between the local client and server.
package standin.host;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class Net {
    /** The ServerPlayer of the local client; set by the host at login. */
    public static volatile ServerPlayer serverPlayer;
    /** The client's LocalPlayer; set by ClientSide. */
    public static volatile Supplier<Player> clientPlayer;

    private record Entry(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, boolean toServer, IPayloadHandler<?> handler) {}

    private static final Map<ResourceLocation, Entry> ENTRIES = new ConcurrentHashMap<>();

    private Net() {}

    /** Called by PayloadRegistrar; a later registration of the same id replaces the earlier one. */
    public static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, boolean toServer, IPayloadHandler<T> handler) {
        ENTRIES.put(type.id(), new Entry(codec, toServer, handler));
    }

    public static void sendToServer(CustomPacketPayload payload) {
        ServerPlayer sender = serverPlayer;
        deliver(payload, true, () -> sender);
    }

    /** The host has one client, so every player's payloads reach it. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        deliver(payload, false, () -> {
            Supplier<Player> cp = clientPlayer;
            return cp == null ? null : cp.get();
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(CustomPacketPayload payload, boolean toServer, Supplier<Player> receiverSide) {
        ResourceLocation id = payload.type().id();
        Entry e = ENTRIES.get(id);
        if (e == null) throw new IllegalStateException("Unregistered payload: " + id);
        if (e.toServer() != toServer)
            throw new IllegalStateException("Payload " + id + " is registered " + (e.toServer() ? "to server" : "to client")
                    + " but was sent " + (toServer ? "to server" : "to client"));
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        StreamCodec codec = e.codec();
        // The payload is encoded and decoded in memory on the sending thread, so the handler gets
        // a decoded copy as over a real connection, but no bytes ever leave the process.
        codec.encode(buf, payload);
        CustomPacketPayload decoded = (CustomPacketPayload) codec.decode(buf);
        IPayloadHandler handler = e.handler();
        Runnable run = () -> handler.handle(decoded, new Context(receiverSide.get()));
        // Sent from the game thread, the handler runs before the send call returns, whereas over a
        // real connection it runs later on the receiving side.
        if (GameThread.isGameThread()) run.run();
        else GameThread.submit(run);
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            return Net.enqueue(task);
        }
    }

    /** Runs the task on the game thread: at once when already there, else queued. */
    public static CompletableFuture<Void> enqueue(Runnable task) {
        if (GameThread.isGameThread()) {
            try {
                task.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException ex) {
                System.err.println("[host] payload work failed: " + ex);
                ex.printStackTrace();
                return CompletableFuture.failedFuture(ex);
            }
        }
        CompletableFuture<Void> f = new CompletableFuture<>();
        GameThread.submit(() -> {
            try {
                task.run();
                f.complete(null);
            } catch (RuntimeException ex) {
                f.completeExceptionally(ex);
                throw ex;
            }
        });
        return f;
    }
}
