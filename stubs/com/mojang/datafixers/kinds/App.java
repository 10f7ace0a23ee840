// Stand-in for DataFixerUpper's com.mojang.datafixers.kinds.App: a value of type A inside the type constructor F.
package com.mojang.datafixers.kinds;

public interface App<F extends K1, A> {
}
