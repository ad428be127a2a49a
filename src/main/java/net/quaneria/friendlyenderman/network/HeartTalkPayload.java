/*
 * Defines the server-to-client packet that drives a heart talk on the client. It carries a mode
 * code, the endy entity id, speaker and text strings, up to eight reply strings, an int mask and a
 * tick count. send drops the packet silently for clients without the channel, and canSend lets
 * callers test the channel ahead of time.
 */
package net.quaneria.friendlyenderman.network;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public record HeartTalkPayload(int mode, int endyId, String speaker, String text,
                               List<String> replies, int mask, int ticks) implements CustomPacketPayload {

    /**
     * Mode codes 1 to 8 say which kind of message this is. Every field is encoded for every mode,
     * so fields a mode does not use must still hold non-null values.
     */
    public static final int ASK = 1;
    public static final int ASK_OFF = 2;
    public static final int START = 3;
    public static final int LINE = 4;
    public static final int WHEEL = 5;
    public static final int END = 6;
    public static final int SCENE_WHEEL = 7;
    public static final int SCENE_YOU = 8;

    public static final CustomPacketPayload.Type<HeartTalkPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("friendlyenderman", "heart_talk"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HeartTalkPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, HeartTalkPayload::mode,
            ByteBufCodecs.VAR_INT, HeartTalkPayload::endyId,
            ByteBufCodecs.STRING_UTF8, HeartTalkPayload::speaker,
            ByteBufCodecs.STRING_UTF8, HeartTalkPayload::text,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(8)), HeartTalkPayload::replies,
            ByteBufCodecs.VAR_INT, HeartTalkPayload::mask,
            ByteBufCodecs.VAR_INT, HeartTalkPayload::ticks,
            HeartTalkPayload::new);

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(TYPE, CODEC);
    }

    public static void send(ServerPlayer player, int mode, int endyId, String speaker,
                            String text, List<String> replies, int mask, int ticks) {
        if (ServerPlayNetworking.canSend(player, TYPE)) {
            ServerPlayNetworking.send(player,
                    new HeartTalkPayload(mode, endyId, speaker, text, replies, mask, ticks));
        }
    }

    /**
     * Makes the same check that send makes, so a caller can choose another path for a client that
     * lacks the channel.
     */
    public static boolean canSend(ServerPlayer player) {
        return ServerPlayNetworking.canSend(player, TYPE);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
