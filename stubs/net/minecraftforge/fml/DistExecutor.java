// Stand-in for Forge's net.minecraftforge.fml.DistExecutor: runs side-specific code; the host is one client JVM with an integrated server.
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;

public final class DistExecutor {
    /** The physical side of this JVM; the launcher runs a client with its integrated server. */
    public static Dist dist = Dist.CLIENT;

    private DistExecutor() {
    }

    public static void unsafeRunWhenOn(Dist side, Supplier<Runnable> toRun) {
        if (side == dist) {
            toRun.get().run();
        }
    }
}
