// Stand-in for DataFixerUpper's com.mojang.datafixers.kinds.Applicative: combines several boxed parts into one result.
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

public interface Applicative<F extends K1, Mu> {
    // Host form of apN: the builder receives the parts' values in order.
    <R> App<F, R> combine(List<? extends App<F, ?>> parts, Function<Object[], R> builder);
}
