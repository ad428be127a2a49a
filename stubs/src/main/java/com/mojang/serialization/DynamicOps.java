// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps: how codecs build and read one
// serialized format (numbers, booleans, strings, lists, maps with string keys).
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;

public interface DynamicOps<T> {
    T empty();

    T createInt(int value);

    T createLong(long value);

    T createBoolean(boolean value);

    T createString(String value);

    DataResult<Number> getNumberValue(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    DataResult<String> getStringValue(T input);

    T createList(Stream<T> input);

    DataResult<Stream<T>> getStream(T input);

    T createMap(Map<T, T> map);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);
}
