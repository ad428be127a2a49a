// Stand-in for the Fabric API's PayloadTypeRegistry: the stream codec of each payload type, one
// registry for each direction of play.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry<B extends RegistryFriendlyByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistry<>();

    private final Map<Identifier, CustomPacketPayload.TypeAndCodec<? super B, ?>> types = new HashMap<>();

    private PayloadTypeRegistry() {
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    public <T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<? super B, T> register(
            CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (types.containsKey(type.id())) {
            throw new IllegalArgumentException("Packet type " + type + " is already registered!");
        }
        CustomPacketPayload.TypeAndCodec<? super B, T> entry = new CustomPacketPayload.TypeAndCodec<>(type, codec);
        types.put(type.id(), entry);
        return entry;
    }

    public boolean contains(Identifier id) {
        return types.containsKey(id);
    }

    /**
     * Sends the payload across: encodes it with its type's registered codec into a fresh buffer and
     * decodes it again, as the other side of the connection receives it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public CustomPacketPayload transfer(CustomPacketPayload payload) {
        // The Fabric API's PayloadTypeRegistry has no such method: there the network pipeline
        // encodes and decodes payloads. Here a codec that writes bytes it does not read back fails
        // on the spot.
        CustomPacketPayload.TypeAndCodec entry = types.get(payload.type().id());
        if (entry == null) {
            throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered");
        }
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = entry.codec();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        codec.encode(buffer, payload);
        CustomPacketPayload decoded = codec.decode(buffer);
        if (buffer.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buffer.readableBytes()
                    + " bytes unread");
        }
        return decoded;
    }
}
