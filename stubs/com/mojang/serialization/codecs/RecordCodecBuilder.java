// Stand-in for DataFixerUpper's com.mojang.serialization.codecs.RecordCodecBuilder: builds a map codec from fields and a constructor.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O, F> RecordCodecBuilder<O, F> unbox(App<Mu<O>, F> box) {
        return (RecordCodecBuilder<O, F>) box;
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        return unbox(builder.apply(new Instance<>())).codec.codec();
    }

    public static final class Mu<O> implements K1 {
    }

    public static final class Instance<O> implements Applicative<RecordCodecBuilder.Mu<O>, Instance.Mu<O>> {
        public static final class Mu<O> {
        }

        public <T1> Products.P1<RecordCodecBuilder.Mu<O>, T1> group(App<RecordCodecBuilder.Mu<O>, T1> t1) {
            return new Products.P1<>(t1);
        }

        public <T1, T2> Products.P2<RecordCodecBuilder.Mu<O>, T1, T2> group(App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2) {
            return new Products.P2<>(t1, t2);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <R> App<RecordCodecBuilder.Mu<O>, R> combine(List<? extends App<RecordCodecBuilder.Mu<O>, ?>> parts, Function<Object[], R> builder) {
            List<RecordCodecBuilder<O, Object>> fields = new ArrayList<>();
            for (App<RecordCodecBuilder.Mu<O>, ?> part : parts) {
                fields.add((RecordCodecBuilder<O, Object>) part);
            }
            MapCodec<R> combined = new MapCodec<>() {
                @Override
                public <T> DataResult<R> decode(DynamicOps<T> ops, T input) {
                    Object[] values = new Object[fields.size()];
                    for (int i = 0; i < values.length; i++) {
                        DataResult<Object> value = fields.get(i).codec.decode(ops, input);
                        if (value.isError()) {
                            return DataResult.error(value::errorMessage);
                        }
                        values[i] = value.result().orElse(null);
                    }
                    return DataResult.success(builder.apply(values));
                }

                @Override
                public <T> DataResult<T> encode(R input, DynamicOps<T> ops, T map) {
                    DataResult<T> result = DataResult.success(map);
                    for (RecordCodecBuilder<O, Object> field : fields) {
                        Object value = field.getter.apply((O) input);
                        result = result.flatMap(m -> field.codec.encode(value, ops, m));
                    }
                    return result;
                }
            };
            return new RecordCodecBuilder<>(o -> (R) o, combined);
        }
    }
}
