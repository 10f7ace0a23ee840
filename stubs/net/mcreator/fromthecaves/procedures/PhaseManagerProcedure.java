// Stand-in for From The Caves' net.mcreator.fromthecaves.procedures.PhaseManagerProcedure: the world's current phase, as the launcher was given it (-Dstandin.from_the_caves.phase, default 0).
package net.mcreator.fromthecaves.procedures;

import net.minecraft.world.level.LevelAccessor;

public class PhaseManagerProcedure {
    public static int getCurrentPhase(LevelAccessor world) {
        return Integer.getInteger("standin.from_the_caves.phase", 0);
    }
}
