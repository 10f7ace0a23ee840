package com.example.alexhorror.entity;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.CaveDwellerAmbushController;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Alex crouching in a cave with her back to the player. Once found she stands up,
 * walks away and is gone, and the Cave Dweller ambush starts behind the finder.
 */
public class CaveFindAlexEntity extends PathfinderMob {

    /**
     * Synced to clients so the renderer can choose crouching or standing from it. Only the server
     * side ever sets it.
     */
    private static final EntityDataAccessor<Boolean> DATA_STAND_UP_REQUESTED =
            SynchedEntityData.m_135353_(CaveFindAlexEntity.class, EntityDataSerializers.f_135035_);

    private static final String NBT_LOCKED_YAW = "LockedYaw";
    private static final String NBT_STAND_UP_REQUESTED = "StandUpRequested";
    private static final String NBT_FOUND_TICKS = "FoundTicks";

    // Found: a player walks right up to her, or looks at her from close by
    private static final double TOUCH_DISTANCE = 2.0;
    /**
     * Past TOUCH_DISTANCE, a player within 3.5 blocks is a finder only while looking at her.
     */
    private static final double FIND_DISTANCE = 3.5;
    /**
     * This is the cosine of the look cone: 0.8 allows about 37 degrees between the view and the
     * eye line.
     */
    private static final double FIND_LOOK_DOT = 0.8;

    // After standing up she waits a moment, then walks away and is gone
    private static final int STAND_UP_PAUSE_TICKS = 10;
    /**
     * Counted in ticks from the find. She stands still to tick 10, walks on ticks 11 to 59 and is
     * removed at 60, so she covers at most 49 steps of 0.18, about 8.8 blocks.
     */
    private static final int GONE_AFTER_TICKS = 60;
    private static final double WALK_SPEED = 0.18;

    private float lockedYaw;
    private int foundTicks;

    public CaveFindAlexEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_STAND_UP_REQUESTED, false);
    }

    public void setLockedYaw(float yaw) {
        this.lockedYaw = yaw;
        holdLockedYaw();
    }

    public boolean isStandUpRequestedForRender() {
        return this.f_19804_.m_135370_(DATA_STAND_UP_REQUESTED);
    }

    private void setStandUpRequested(boolean standUp) {
        this.f_19804_.m_135381_(DATA_STAND_UP_REQUESTED, standUp);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();

        // Only the server goes on from here. An entity already removed never scans or moves again.
        if (this.m_9236_().f_46443_ || this.m_213877_()) {
            return;
        }
        holdLockedYaw(); // the locked yaw lives on the server; the client takes her rotation from its packets

        // Until she is found, each tick only scans for a finder. The first match wins.
        if (!isStandUpRequestedForRender()) {
            Player finder = findFinder();
            if (finder != null) {
                onFound(finder);
            }
            return;
        }

        this.foundTicks++;
        if (this.foundTicks >= GONE_AFTER_TICKS) {
            AlexHorrorMod.LOGGER.info("[CaveFind] gone alex={} pos={}", this.m_20148_(), formatVec(this.m_20182_()));
            this.m_146870_();
            return;
        }
        // Through the first ten ticks after the find she keeps still in the same facing.
        if (this.foundTicks > STAND_UP_PAUSE_TICKS) {
            // Walk straight ahead, away from where the player found her
            float yawRad = (float) Math.toRadians(this.lockedYaw);
            // Yaw is in degrees. Yaw 0 gives +z and yaw 90 gives -x, so she keeps the facing she
            // was locked to.
            Vec3 forward = new Vec3(-Mth.m_14031_(yawRad), 0.0D, Mth.m_14089_(yawRad));
            this.m_6478_(MoverType.SELF, forward.m_82490_(WALK_SPEED));
        }
    }

    /**
     * Runs once, because the set flag makes later ticks skip the scan. The flag is saved, so after
     * a reload the ambush is not started again.
     */
    private void onFound(Player finder) {
        setStandUpRequested(true);
        this.foundTicks = 0;
        this.m_20260_(false);
        this.m_20124_(Pose.STANDING);
        AlexHorrorMod.LOGGER.info("[CaveFind] found player={} distance={} pos={}",
                finder.m_36316_().getName(),
                String.format("%.2f", finder.m_20270_(this)),
                formatVec(this.m_20182_()));
        if (finder instanceof ServerPlayer serverPlayer) {
            CaveDwellerAmbushController.triggerAfterCaveFind(serverPlayer);
        }
    }

    @Nullable
    private Player findFinder() {
        // Players are checked in list order. Spectators and dead players never count.
        for (Player player : this.m_9236_().m_6907_()) {
            if (player.m_5833_() || !player.m_6084_()) {
                continue;
            }
            double distance = player.m_20270_(this);
            if (distance <= TOUCH_DISTANCE) {
                return player;
            }
            if (distance <= FIND_DISTANCE && isLookingAtMe(player)) {
                return player;
            }
        }
        return null;
    }

    private boolean isLookingAtMe(Player player) {
        Vec3 toMe = this.m_146892_().m_82546_(player.m_146892_());
        double length = toMe.m_82553_();
        // With both eyes at nearly one point there is no direction to compare, so it counts as
        // looking.
        if (length < 1.0E-6) {
            return true;
        }
        // Both vectors are unit length, so the dot is the cosine of the angle between them. A
        // clear line of sight is needed as well.
        double dot = player.m_20154_().m_82541_().m_82526_(toMe.m_82490_(1.0 / length));
        return dot >= FIND_LOOK_DOT && player.m_142582_(this);
    }

    /**
     * Writes the one locked yaw into every rotation value she keeps, so no tick turns her.
     */
    private void holdLockedYaw() {
        this.m_146922_(this.lockedYaw);
        this.f_19859_ = this.lockedYaw;
        this.m_5616_(this.lockedYaw);
        this.f_20883_ = this.lockedYaw;
        this.f_20884_ = this.lockedYaw;
        this.f_20886_ = this.lockedYaw;
    }

    private static String formatVec(Vec3 pos) {
        return String.format("%.2f,%.2f,%.2f", pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    // --- NBT ---

    @Override
    public void m_7380_(CompoundTag compound) {
        super.m_7380_(compound);
        compound.m_128350_(NBT_LOCKED_YAW, this.lockedYaw);
        compound.m_128379_(NBT_STAND_UP_REQUESTED, isStandUpRequestedForRender());
        compound.m_128405_(NBT_FOUND_TICKS, this.foundTicks);
    }

    @Override
    public void m_7378_(CompoundTag compound) {
        super.m_7378_(compound);
        // A save without the key keeps the yaw the entity was loaded with.
        this.lockedYaw = compound.m_128441_(NBT_LOCKED_YAW) ? compound.m_128457_(NBT_LOCKED_YAW) : this.m_146908_();
        // A missing flag reads as false, so she waits to be found again.
        setStandUpRequested(compound.m_128471_(NBT_STAND_UP_REQUESTED));
        this.foundTicks = compound.m_128451_(NBT_FOUND_TICKS);
        holdLockedYaw();
    }

    // --- Attributes ---

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22278_, 1.0);
    }
}
