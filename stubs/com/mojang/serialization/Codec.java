// Stand-in for DataFixerUpper's com.mojang.serialization.Codec: decodes a value from (and encodes it to) a DynamicOps tree.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public interface Codec<A> {
    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<Pair<String, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).map(s -> Pair.of(s, ops.empty()));
        }

        @Override
        public <T> DataResult<T> encode(String input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createString(input));
        }

        @Override
        public String toString() {
            return "String";
        }
    };

    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> values = new ArrayList<>();
                    for (T item : (Iterable<T>) stream::iterator) {
                        DataResult<A> value = element.parse(ops, item);
                        if (value.isError()) {
                            return DataResult.error(() -> "List element: " + value.errorMessage());
                        }
                        values.add(value.result().orElse(null));
                    }
                    return DataResult.success(Pair.of(Collections.unmodifiableList(values), ops.empty()));
                });
            }

            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> encoded = new ArrayList<>();
                for (A value : input) {
                    DataResult<T> item = element.encodeStart(ops, value);
                    if (item.isError()) {
                        return item;
                    }
                    encoded.add(item.result().orElse(ops.empty()));
                }
                return DataResult.success(ops.createList(encoded.stream()));
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(this, name, false, null);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.field(this, name, true, defaultValue);
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        Codec<A> base = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return base.decode(ops, input).flatMap(p -> to.apply(p.getFirst()).map(s -> Pair.of((S) s, p.getSecond())));
            }

            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return base.encode(from.apply(input), ops, prefix);
            }
        };
    }
}
