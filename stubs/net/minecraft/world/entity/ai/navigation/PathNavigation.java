// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: walks its mob straight toward a target, step by step.
package net.minecraft.world.entity.ai.navigation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob f_26494_;
    protected final Level f_26495_;
    private Path path;
    private Vec3 target;
    private double speedModifier;

    public PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
    }

    public Path m_7864_(BlockPos pos, int accuracy) {
        return new Path(List.of(), pos, true);
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.speedModifier = speed;
        this.path = m_7864_(BlockPos.m_274561_(x, y, z), 0);
        return true;
    }

    public boolean m_5624_(Entity entity, double speed) {
        return m_26519_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        return m_5624_(entity, speed);
    }

    public Path m_26570_() {
        return path;
    }

    public boolean m_26571_() {
        return target == null;
    }

    public void m_26573_() {
        this.target = null;
        this.path = null;
    }

    public void stop() {
        m_26573_();
    }

    public void m_7638_() {
        if (target == null) {
            return;
        }
        Vec3 pos = f_26494_.m_20182_();
        double dx = target.f_82479_ - pos.f_82479_;
        double dz = target.f_82481_ - pos.f_82481_;
        double distance = Math.sqrt(dx * dx + dz * dz);
        double step = speedModifier * f_26494_.hostAttributeValue(Attributes.f_22279_);
        if (distance <= Math.max(0.5, step)) {
            f_26494_.m_6034_(target.f_82479_, pos.f_82480_, target.f_82481_);
            m_26573_();
            return;
        }
        if (step <= 0.0) {
            return;
        }
        double nx = pos.f_82479_ + dx / distance * step;
        double nz = pos.f_82481_ + dz / distance * step;
        double ny = pos.f_82480_;
        BlockPos feet = BlockPos.m_274561_(nx, ny, nz);
        if (!f_26495_.m_8055_(feet).m_60795_() && f_26495_.m_8055_(feet.m_7494_()).m_60795_()) {
            ny = feet.m_123342_() + 1.0;
        }
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        f_26494_.m_146922_(yaw);
        f_26494_.f_20883_ = yaw;
        f_26494_.m_6034_(nx, ny, nz);
    }
}
