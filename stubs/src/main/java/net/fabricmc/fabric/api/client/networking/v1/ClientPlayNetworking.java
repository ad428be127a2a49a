// Stand-in for the Fabric API's ClientPlayNetworking: client-side payload receivers and sending to
// the server. A payload sent here crosses through its StreamCodec and reaches the server receiver
// for the player linked by ServerPlayNetworking.connect (client and server share one process).
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new LinkedHashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                               PlayPayloadHandler<T> handler) {
        if (RECEIVERS.containsKey(type.id())) {
            return false;
        }
        RECEIVERS.put(type.id(), handler);
        return true;
    }

    public static Set<Identifier> getGlobalReceivers() {
        return RECEIVERS.keySet();
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return ServerPlayNetworking.connectedPlayer() != null
                && ServerPlayNetworking.getGlobalReceivers().contains(type.id());
    }

    public static void send(CustomPacketPayload payload) {
        ServerPlayer player = ServerPlayNetworking.connectedPlayer();
        if (player == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        ServerPlayNetworking.receive(player, PayloadTypeRegistry.serverboundPlay().transfer(payload));
    }

    /** Hands a payload that arrived from the server to the receiver of its type. */
    @SuppressWarnings("unchecked")
    public static void receive(CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler =
                (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        // The handler runs at once on whatever thread called receive. Fabric API instead runs play
        // payload handlers on the client's main thread.
        if (handler != null) {
            Minecraft client = Minecraft.getInstance();
            handler.receive(payload, new ClientContext(client, client.player));
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();

        LocalPlayer player();
    }

    private record ClientContext(Minecraft client, LocalPlayer player)
            implements Context {
    }
}
