/*
 * Defines the client-to-server packet for a heart-talk action, made of an action code and an int
 * value. Its receiver passes each packet to HeartTalks.action for the sending player, and queues
 * that work with context.server().execute.
 */
package net.quaneria.friendlyenderman.network;

import net.quaneria.friendlyenderman.entity.HeartTalks;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record HeartTalkActionPayload(int action, int value) implements CustomPacketPayload {

    /**
     * Action codes start at 1. The receiver forwards whatever int arrives, so any code outside
     * these reaches HeartTalks.action unchanged.
     */
    public static final int START = 1;
    public static final int CHOOSE = 2;
    public static final int SKIP = 3;

    public static final CustomPacketPayload.Type<HeartTalkActionPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("friendlyenderman", "heart_talk_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HeartTalkActionPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, HeartTalkActionPayload::action,
            ByteBufCodecs.VAR_INT, HeartTalkActionPayload::value,
            HeartTalkActionPayload::new);

    public static void register() {
        // Registered serverbound only: clients send it, and this record has no server-side send
        // helper.
        PayloadTypeRegistry.serverboundPlay().register(TYPE, CODEC);
        ServerPlayNetworking.registerGlobalReceiver(TYPE, (payload, context) ->
                context.server().execute(() -> HeartTalks.action(context.player(), payload.action(), payload.value())));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
