// Stand-in for DataFixerUpper's com.mojang.datafixers.Products: the grouped fields of a record
// codec, waiting for the record's constructor.
package com.mojang.datafixers;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function7;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public final class Products {
    private Products() {
    }

    public record P1<F, T1>(List<RecordCodecBuilder<?, ?>> fields) {
        /**
         * The instance argument is ignored here, and the same holds in P2, P5 and P7;
         * DataFixerUpper's apply gives the fields and the function to that Applicative, which
         * builds the result.
         */
        @SuppressWarnings("unchecked")
        public <O, R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function<T1, R> function) {
            return RecordCodecBuilder.build(fields, v -> function.apply((T1) v[0]));
        }
    }

    public record P2<F, T1, T2>(List<RecordCodecBuilder<?, ?>> fields) {
        @SuppressWarnings("unchecked")
        public <O, R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance,
                                                     BiFunction<T1, T2, R> function) {
            return RecordCodecBuilder.build(fields, v -> function.apply((T1) v[0], (T2) v[1]));
        }
    }

    public record P5<F, T1, T2, T3, T4, T5>(List<RecordCodecBuilder<?, ?>> fields) {
        @SuppressWarnings("unchecked")
        public <O, R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance,
                                                     Function5<T1, T2, T3, T4, T5, R> function) {
            return RecordCodecBuilder.build(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2],
                    (T4) v[3], (T5) v[4]));
        }
    }

    public record P7<F, T1, T2, T3, T4, T5, T6, T7>(List<RecordCodecBuilder<?, ?>> fields) {
        @SuppressWarnings("unchecked")
        public <O, R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance,
                                                     Function7<T1, T2, T3, T4, T5, T6, T7, R> function) {
            return RecordCodecBuilder.build(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2],
                    (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6]));
        }
    }
}
