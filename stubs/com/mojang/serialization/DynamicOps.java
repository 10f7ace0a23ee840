// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps: reads and builds values of one tree format (JSON here).
package com.mojang.serialization;

import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T emptyMap();

    T createString(String value);

    T createNumeric(Number value);

    T createBoolean(boolean value);

    T createList(Stream<T> values);

    DataResult<T> mergeToMap(T map, T key, T value);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<T> get(T input, String key);
}
