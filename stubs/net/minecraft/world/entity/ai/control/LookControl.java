// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.LookControl: turns a mob's head toward a wanted point.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    private final Mob mob;
    private double wantedX;
    private double wantedY;
    private double wantedZ;
    private float yMaxRotSpeed;
    private float xMaxRotAngle;
    private int lookAtCooldown;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void m_24950_(double x, double y, double z, float yMax, float xMax) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.yMaxRotSpeed = yMax;
        this.xMaxRotAngle = xMax;
        this.lookAtCooldown = 2;
    }

    public void m_24960_(Entity entity, float yMax, float xMax) {
        m_24950_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_(), yMax, xMax);
    }

    public void setLookAt(Entity entity, float yMax, float xMax) {
        m_24960_(entity, yMax, xMax);
    }

    public void m_8128_() {
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            double dx = wantedX - mob.m_20185_();
            double dy = wantedY - mob.m_20188_();
            double dz = wantedZ - mob.m_20189_();
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            float wantedYaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
            float wantedPitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
            mob.m_5616_(rotateTowards(mob.m_6080_(), wantedYaw, yMaxRotSpeed));
            mob.m_146926_(rotateTowards(mob.m_146909_(), wantedPitch, xMaxRotAngle));
        }
    }

    private static float rotateTowards(float from, float to, float maxDelta) {
        float delta = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        return from + Math.max(-maxDelta, Math.min(maxDelta, delta));
    }
}
