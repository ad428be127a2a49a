// Stand-in for the Fabric API's ServerPlayNetworking: server-side payload receivers and sending to a
// player's client. Client and server run in one process: the player linked by connect() is the one
// whose client is here; a payload sent to it crosses through its StreamCodec and reaches the
// receivers ClientPlayNetworking registered.
package net.fabricmc.fabric.api.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.jspecify.annotations.Nullable;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new LinkedHashMap<>();
    private static @Nullable ServerPlayer connected;

    private ServerPlayNetworking() {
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

    /** Links the player whose client runs in this process (the host calls this when it joins). */
    public static void connect(ServerPlayer player) {
        connected = player;
    }

    /** Drops the link to the local client (the host calls this when the player leaves). */
    public static void disconnect() {
        connected = null;
    }

    public static @Nullable ServerPlayer connectedPlayer() {
        return connected;
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // The Fabric API checks the channels the player's client declared. Here this is true only
        // for the linked player and a type the in-process client has a receiver for.
        return player == connected && ClientPlayNetworking.getGlobalReceivers().contains(type.id());
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload received = PayloadTypeRegistry.clientboundPlay().transfer(payload);
        // A payload for any other player is encoded and then dropped, where the Fabric API sends
        // it over that player's connection.
        if (player == connected) {
            ClientPlayNetworking.receive(received);
        }
    }

    /** Hands a payload that arrived from the player's client to the receiver of its type. */
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler =
                (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (handler != null) {
            handler.receive(payload, new ServerContext(player.getServer(), player));
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * The Fabric API's Context also gives responseSender(), which this one lacks.
     */
    public interface Context {
        MinecraftServer server();

        ServerPlayer player();
    }

    private record ServerContext(MinecraftServer server, ServerPlayer player)
            implements Context {
    }
}
