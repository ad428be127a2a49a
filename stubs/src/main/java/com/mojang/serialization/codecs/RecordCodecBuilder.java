// Stand-in for DataFixerUpper's com.mojang.serialization.codecs.RecordCodecBuilder: a record codec
// from its fields. Each field is a MapCodec with the getter that reads it from the record;
// instance.group(fields...).apply(instance, constructor) ties them to the constructor.
package com.mojang.serialization.codecs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).codec;
    }

    /** Marker for the builders of one record type O. */
    public static final class Mu<O> {
        private Mu() {
        }
    }

    public static final class Instance<O> {
        private Instance() {
        }

        public <T1> Products.P1<Mu<O>, T1> group(RecordCodecBuilder<O, T1> t1) {
            return new Products.P1<>(List.of(t1));
        }

        public <T1, T2> Products.P2<Mu<O>, T1, T2> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2) {
            return new Products.P2<>(List.of(t1, t2));
        }

        public <T1, T2, T3, T4, T5> Products.P5<Mu<O>, T1, T2, T3, T4, T5> group(
                RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3,
                RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5) {
            return new Products.P5<>(List.of(t1, t2, t3, t4, t5));
        }

        public <T1, T2, T3, T4, T5, T6, T7> Products.P7<Mu<O>, T1, T2, T3, T4, T5, T6, T7> group(
                RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3,
                RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6,
                RecordCodecBuilder<O, T7> t7) {
            return new Products.P7<>(List.of(t1, t2, t3, t4, t5, t6, t7));
        }
    }

    /**
     * The builder of a whole record from its fields: encodes each field through its getter, and
     * decodes every field before calling the constructor with their values in order.
     */
    public static <O, R> RecordCodecBuilder<O, R> build(List<RecordCodecBuilder<?, ?>> fields,
                                                 Function<Object[], R> constructor) {
        MapCodec<R> codec = new MapCodec<>() {
            // Stops at the first failing field and reports only its message; DataFixerUpper's
            // record decoding goes on through the other fields and joins their errors.
            @Override
            public <T> DataResult<R> decode(DynamicOps<T> ops, Map<String, T> input) {
                List<Object> values = new ArrayList<>();
                for (RecordCodecBuilder<?, ?> field : fields) {
                    DataResult<?> value = field.codec.decode(ops, input);
                    if (value.isError()) {
                        return DataResult.error(() -> value.errorMessage().orElseThrow());
                    }
                    values.add(value.getOrThrow());
                }
                return DataResult.success(constructor.apply(values.toArray()));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(R input, DynamicOps<T> ops, Map<String, T> output) {
                for (RecordCodecBuilder<?, ?> field : fields) {
                    DataResult<Map<String, T>> result = encodeField(field, input, ops, output);
                    if (result.isError()) {
                        return result;
                    }
                }
                return DataResult.success(output);
            }
        };
        return new RecordCodecBuilder<>(o -> {
            throw new UnsupportedOperationException("A whole record has no getter");
        }, codec);
    }

    @SuppressWarnings("unchecked")
    private static <O, F, T> DataResult<Map<String, T>> encodeField(RecordCodecBuilder<O, F> field, Object record,
                                                                    DynamicOps<T> ops, Map<String, T> output) {
        return field.codec.encode(field.getter.apply((O) record), ops, output);
    }
}
