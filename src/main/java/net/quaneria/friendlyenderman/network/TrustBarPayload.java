/*
 * Defines a server-to-client packet with from and to floats and a change flag for the client's
 * trust bar. register adds the codec, and send skips clients without the channel.
 */
package net.quaneria.friendlyenderman.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public record TrustBarPayload(float from, float to, boolean change) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TrustBarPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("friendlyenderman", "trust_bar"));

    /**
     * FLOAT writes four bytes each, so from and to arrive bit-for-bit as sent; the flag takes one
     * byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TrustBarPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, TrustBarPayload::from,
            ByteBufCodecs.FLOAT, TrustBarPayload::to,
            ByteBufCodecs.BOOL, TrustBarPayload::change,
            TrustBarPayload::new);

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(TYPE, CODEC);
    }

    /**
     * from and to are sent exactly as given, with no range check or clamping here, so callers
     * decide the scale.
     */
    public static void send(ServerPlayer player, float from, float to, boolean change) {
        if (ServerPlayNetworking.canSend(player, TYPE)) {
            ServerPlayNetworking.send(player, new TrustBarPayload(from, to, change));
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
