// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.ModifyArg: a handler that changes one argument of a call in the target method.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ModifyArg {
    String[] method();

    At at();

    int index() default -1;

    boolean remap() default true;
}
