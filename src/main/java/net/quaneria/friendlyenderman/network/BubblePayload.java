/*
 * Defines a server-to-client packet asking the client to show a speech bubble over an entity. It
 * carries the entity id, the text, an english flag, a speaker kind code and a tick count. register
 * must run so the codec is known, and send drops the packet silently when the client has not
 * declared this channel.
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

public record BubblePayload(int entity, String text, boolean english, int kind, int ticks) implements CustomPacketPayload {

    /**
     * Kind codes 0 to 4 are the non-human speakers; 5 and 6 are the human ones recognised by
     * human.
     */
    public static final int MALE = 0;
    public static final int FEMALE = 1;
    public static final int KID = 2;
    public static final int NITWIT = 3;
    public static final int ENDRINA = 4;

    public static final int PILLAGER = 5;
    public static final int VILLAGER = 6;

    /**
     * Only 5 and 6 return true; any other value, including an unknown code, returns false.
     */
    public static boolean human(int kind) {
        return kind == PILLAGER || kind == VILLAGER;
    }

    public static final CustomPacketPayload.Type<BubblePayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("friendlyenderman", "bubble"));

    /**
     * Fields are written in this order and read back into the constructor in the same order.
     * VAR_INT keeps ids and kinds from 0 to 127 to one byte each.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BubblePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, BubblePayload::entity,
            ByteBufCodecs.STRING_UTF8, BubblePayload::text,
            ByteBufCodecs.BOOL, BubblePayload::english,
            ByteBufCodecs.VAR_INT, BubblePayload::kind,
            ByteBufCodecs.VAR_INT, BubblePayload::ticks,
            BubblePayload::new);

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(TYPE, CODEC);
    }

    /**
     * When the client cannot receive this type, no packet is built and no error is raised.
     */
    public static void send(ServerPlayer player, int entity, String text, boolean english, int kind, int ticks) {
        if (ServerPlayNetworking.canSend(player, TYPE)) {
            ServerPlayNetworking.send(player, new BubblePayload(entity, text, english, kind, ticks));
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
