// Stand-in for DataFixerUpper's com.mojang.serialization.MapCodec: reads/writes one or more fields of a map value.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;
import java.util.function.Function;

public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, T input);

    public abstract <T> DataResult<T> encode(A input, DynamicOps<T> ops, T map);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).map(a -> Pair.of(a, input));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return self.encode(input, ops, ops.emptyMap());
            }
        };
    }

    static <A> MapCodec<A> field(Codec<A> codec, String name, boolean optional, A defaultValue) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T input) {
                DataResult<T> raw = ops.get(input, name);
                if (raw.isError()) {
                    return optional ? DataResult.success(defaultValue) : DataResult.error(() -> "No key " + name + " in " + input);
                }
                return raw.flatMap(value -> codec.parse(ops, value));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T map) {
                if (optional && Objects.equals(input, defaultValue)) {
                    return DataResult.success(map);
                }
                return codec.encodeStart(ops, input).flatMap(value -> ops.mergeToMap(map, ops.createString(name), value));
            }

            @Override
            public String toString() {
                return (optional ? "OptionalField[" : "Field[") + name + ": " + codec + "]";
            }
        };
    }
}
