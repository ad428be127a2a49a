/*
 * Defines a server-to-client packet that tells the client to play an animation code on an entity
 * for a tick count. register installs the codec, and send skips clients that cannot receive it.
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

public record NpcAnimPayload(int entity, int anim, int ticks) implements CustomPacketPayload {

    /**
     * Animation codes 0 to 3. Each fits in a single VarInt byte on the wire, as does any entity id
     * or tick count under 128.
     */
    public static final int NONE = 0;
    public static final int CLAP = 1;
    public static final int BOWED = 2;
    public static final int LIMP = 3;

    public static final CustomPacketPayload.Type<NpcAnimPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("friendlyenderman", "npc_anim"));

    /**
     * Three VarInts in fixed order: entity, then anim, then ticks. The constructor receives them
     * in that same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NpcAnimPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, NpcAnimPayload::entity,
            ByteBufCodecs.VAR_INT, NpcAnimPayload::anim,
            ByteBufCodecs.VAR_INT, NpcAnimPayload::ticks,
            NpcAnimPayload::new);

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(TYPE, CODEC);
    }

    /**
     * When canSend is false the call does nothing and raises no error.
     */
    public static void send(ServerPlayer player, int entity, int anim, int ticks) {
        if (ServerPlayNetworking.canSend(player, TYPE)) {
            ServerPlayNetworking.send(player, new NpcAnimPayload(entity, anim, ticks));
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
