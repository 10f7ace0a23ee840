// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.FloatGoal: keeps a mob swimming up in water.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.JUMP));
    }

    @Override
    public boolean m_8036_() {
        return mob.m_20069_();
    }

    @Override
    public void m_8037_() {
        // Jumps every tick here; the real goal jumps on 80% of ticks.
        mob.m_21569_().m_24901_();
    }
}
