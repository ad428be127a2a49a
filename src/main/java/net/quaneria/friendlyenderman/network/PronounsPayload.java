/*
 * Defines the client-to-server packet carrying a player's pronoun code, subject and object words,
 * a name and a nick. Its receiver stores all of them through Pronouns for the sending player,
 * inside context.server().execute.
 */
package net.quaneria.friendlyenderman.network;

import net.quaneria.friendlyenderman.entity.Pronouns;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record PronounsPayload(int pronouns, String subject, String object, String name, String nick)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PronounsPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("friendlyenderman", "pronouns"));

    /**
     * Five fields in fixed order, a VarInt then four strings, decoded back into the constructor in
     * the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PronounsPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PronounsPayload::pronouns,
            ByteBufCodecs.STRING_UTF8, PronounsPayload::subject,
            ByteBufCodecs.STRING_UTF8, PronounsPayload::object,
            ByteBufCodecs.STRING_UTF8, PronounsPayload::name,
            ByteBufCodecs.STRING_UTF8, PronounsPayload::nick,
            PronounsPayload::new);

    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(TYPE, CODEC);
        ServerPlayNetworking.registerGlobalReceiver(TYPE, (payload, context) ->
                context.server().execute(() -> {
                    // The three pronoun fields are joined with '|' into one string for Spec.parse.
                    // A code of 2 with they and them, for example, becomes "2|they|them".
                    Pronouns.set(context.player(),
                            Pronouns.Spec.parse(payload.pronouns() + "|" + payload.subject() + "|" + payload.object()));
                    // Name and nick are set after the pronouns, in that order, all for the same
                    // sending player.
                    Pronouns.setName(context.player(), payload.name());
                    Pronouns.setNick(context.player(), payload.nick());
                }));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
