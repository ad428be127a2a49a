// Stand-in for DataFixerUpper's com.mojang.serialization.MapCodec: encodes a value as named fields
// of a map, and reads it back from them; codec() makes it a whole-value codec.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> output);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return self.encode(input, ops, new LinkedHashMap<>()).map(fields -> {
                    Map<T, T> map = new LinkedHashMap<>();
                    fields.forEach((key, value) -> map.put(ops.createString(key), value));
                    return ops.createMap(map);
                });
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(stream -> {
                    Map<String, T> fields = new LinkedHashMap<>();
                    for (Pair<T, T> entry : (Iterable<Pair<T, T>>) stream::iterator) {
                        DataResult<String> key = ops.getStringValue(entry.getFirst());
                        // Any key that is not a string fails the whole parse here, while
                        // DataFixerUpper looks fields up by name and leaves such entries unread.
                        if (key.isError()) {
                            return DataResult.error(() -> key.errorMessage().orElseThrow());
                        }
                        fields.put(key.getOrThrow(), entry.getSecond());
                    }
                    return self.decode(ops, fields);
                });
            }
        };
    }
}
