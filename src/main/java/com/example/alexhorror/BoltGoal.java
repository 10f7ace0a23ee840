/*
 * Drives a one-shot straight-line charge of an AlexEntity past a single player. m_8056_ fixes a
 * horizontal heading and plays a sound. Each m_8037_ call then moves the entity a fixed distance
 * along that heading. The run ends when the player is gone, when the entity has gone a few steps
 * past the player, or after 200 steps. stopBolting, called from m_8037_ and m_8041_, clears the
 * persistent bolting_mode flag that m_8036_ requires.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModSounds;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class BoltGoal extends Goal {
    private final AlexEntity alex;
    private final Player target;
    private final UUID targetId;

    private static final double BOLT_SPEED = 1.10;
    private static final double TARGET_PASS_DISTANCE = 1.0;
    private static final int POST_PASS_TICKS = 6;
    private static final int MAX_BOLT_DURATION = 200;

    private int boltTicks = 0;
    private boolean finished = false;
    private boolean hasPassedTarget = false;
    private int postPassTicks = 0;
    /**
     * Stays zero until m_8056_ sets it, and m_8037_ scales this unit vector, so it must be set
     * before stepping.
     */
    private Vec3 travelDirection = Vec3.f_82478_;

    public BoltGoal(AlexEntity alex, Player target) {
        this.alex = alex;
        this.target = target;
        this.targetId = target.m_20148_();
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Requires the bolting_mode flag in persistent data, and stopBolting clears that flag, so
        // the goal cannot start again until the flag is set again.
        return alex.getPersistentData().m_128471_("bolting_mode") && !finished;
    }

    @Override
    public boolean m_8045_() {
        // boltTicks counts m_8037_ calls, so the run is capped at 200 of them even if the player
        // is never reached.
        return !finished && boltTicks < MAX_BOLT_DURATION;
    }

    @Override
    public void m_8056_() {
        boltTicks = 0;
        finished = false;
        hasPassedTarget = false;
        postPassTicks = 0;

        // Lock in a horizontal direction towards the target; fall back to the look direction
        Vec3 from = alex.m_20182_();
        Vec3 to = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.7, 0.0);
        // Only x and z are kept, so the height offset on the line above does not change the
        // heading.
        Vec3 flat = new Vec3(to.f_82479_ - from.f_82479_, 0.0, to.f_82481_ - from.f_82481_);
        // A near-zero horizontal offset (entity directly above or below the player) cannot be
        // normalised, so the flattened look vector is used instead, and +Z if that is vertical
        // too.
        if (flat.m_82556_() > 1.0E-6) {
            travelDirection = flat.m_82541_();
        } else {
            Vec3 look = alex.m_20154_();
            Vec3 lookFlat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
            travelDirection = lookFlat.m_82556_() > 1.0E-6 ? lookFlat.m_82541_() : new Vec3(0.0, 0.0, 1.0);
        }

        alex.m_20242_(true);
        alex.f_19794_ = true;
        if (!alex.m_9236_().f_46443_) {
            alex.m_9236_().m_6263_(null, alex.m_20185_(), alex.m_20186_(), alex.m_20189_(),
                    ModSounds.ALEX_BOLTING_AT_YOU.get(), SoundSource.HOSTILE, 1.5f, 1.0f);
        }
    }

    @Override
    public void m_8037_() {
        boltTicks++;
        if (!target.m_6084_() || target.m_213877_()) {
            finished = true;
            stopBolting();
            return;
        }

        Vec3 alexPos = alex.m_20182_();
        Vec3 movement = travelDirection.m_82490_(BOLT_SPEED);
        // Y is left unchanged, so the charge stays level at 1.10 blocks per step.
        Vec3 nextPos = new Vec3(alexPos.f_82479_ + movement.f_82479_, alexPos.f_82480_, alexPos.f_82481_ + movement.f_82481_);
        alex.m_146884_(nextPos);

        // Once close enough, keep going for a few more ticks before vanishing
        if (!hasPassedTarget && alex.m_20270_(target) <= TARGET_PASS_DISTANCE) {
            hasPassedTarget = true;
            postPassTicks = POST_PASS_TICKS;
        }

        if (hasPassedTarget) {
            postPassTicks--;
            if (postPassTicks <= 0) {
                finished = true;
                stopBolting();
                return;
            }
        }

        double dx = travelDirection.f_82479_;
        double dz = travelDirection.f_82481_;
        // atan2 gives the heading angle from +X, and subtracting 90 turns it into this yaw:
        // heading (0,0,1) gives 90−90=0, and (1,0,0) gives −90.
        float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0f;
        alex.m_146922_(yaw);
        alex.f_19859_ = yaw;
        alex.m_5616_(yaw);
    }

    @Override
    public void m_8041_() {
        stopBolting();
    }

    /**
     * Undoes the two flags set in m_8056_ and clears bolting_mode before calling m_146870_.
     */
    private void stopBolting() {
        alex.m_20242_(false);
        alex.f_19794_ = false;
        alex.getPersistentData().m_128379_("bolting_mode", false);
        alex.m_146870_();
    }
}
