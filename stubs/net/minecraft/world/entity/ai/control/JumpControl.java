// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.JumpControl: asks its mob to jump on the next tick.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl {
    private final Mob mob;
    private boolean jump;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    public void m_24901_() {
        this.jump = true;
    }

    public void m_8124_() {
        if (jump) {
            jump = false;
            mob.hostJump();
        }
    }
}
