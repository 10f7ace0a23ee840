// Stand-in for DataFixerUpper's com.mojang.datafixers.types.Type: a data-fixer type (block entity builders take null).
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
