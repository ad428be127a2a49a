// Stand-in for the game's net.minecraft.network.codec.ByteBufCodecs: the basic stream codecs
// (var-int, UTF-8 string, bool, float) and lists of another codec.
package net.minecraft.network.codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

public interface ByteBufCodecs {
    StreamCodec<FriendlyByteBuf, Boolean> BOOL = StreamCodec.of(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);
    StreamCodec<FriendlyByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    StreamCodec<FriendlyByteBuf, Float> FLOAT = StreamCodec.of(FriendlyByteBuf::writeFloat, FriendlyByteBuf::readFloat);
    StreamCodec<FriendlyByteBuf, String> STRING_UTF8 = StreamCodec.of(FriendlyByteBuf::writeUtf, FriendlyByteBuf::readUtf);

    /** A list of at most maxSize elements: its size as a var-int, then each element. */
    static <B extends FriendlyByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return element -> StreamCodec.of((buffer, list) -> {
            // Throws IllegalArgumentException here, and IllegalStateException on read, where the
            // game throws Netty's EncoderException and DecoderException.
            if (list.size() > maxSize) {
                throw new IllegalArgumentException(list.size() + " elements exceeded max size of: " + maxSize);
            }
            buffer.writeVarInt(list.size());
            for (V value : list) {
                element.encode(buffer, value);
            }
        }, buffer -> {
            int size = buffer.readVarInt();
            if (size > maxSize) {
                throw new IllegalStateException(size + " elements exceeded max size of: " + maxSize);
            }
            List<V> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                list.add(element.decode(buffer));
            }
            return list;
        });
    }
}
