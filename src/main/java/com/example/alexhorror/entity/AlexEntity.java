package com.example.alexhorror.entity;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.BurningBaseController;
import com.example.alexhorror.TunnelPassByController;
import com.example.alexhorror.registry.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class AlexEntity extends PathfinderMob {

    private static final EntityDataAccessor<Boolean> DATA_DARK_VARIANT =
            SynchedEntityData.m_135353_(AlexEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_CRAWLING =
            SynchedEntityData.m_135353_(AlexEntity.class, EntityDataSerializers.f_135035_);

    // Persistent data keys set by the controllers that spawn Alex
    private static final String NBT_SUPPRESS_LAUGH = "suppress_laugh";
    private static final String NBT_SUMMON_LAUGH_PLAYED = "horror_summon_laugh_played";
    private static final String NBT_BOLTING_MODE = "bolting_mode";

    private static final String NBT_DARK_VARIANT = "DarkVariant";
    private static final String NBT_CRAWLING = "Crawling";
    private static final String NBT_BEHIND_YOU = "BehindYouMode";
    private static final String NBT_LIFE_TICKS = "LifeTicks";

    // Despawns by itself after 2 minutes; a behind-you Alex only lingers 10 seconds
    private static final int LIFETIME_TICKS = 2400;
    private static final int BEHIND_YOU_LIFETIME_TICKS = 200;

    private static final double GAZE_RANGE = 64.0;
    private static final double BEHIND_YOU_LOOK_DISTANCE = 16.0;
    private static final double BEHIND_YOU_LOOK_DOT = 0.9;

    @Nullable
    private Entity forcedGazeTarget;
    private boolean behindYouMode;
    private boolean spawnLaughChecked;
    private int lifeTicks;

    public AlexEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_DARK_VARIANT, false);
        this.f_19804_.m_135372_(DATA_CRAWLING, false);
    }

    @Override
    protected void m_8099_() {
        // Only goal: stay afloat in water; gaze and scenes are handled in aiStep and by the controllers
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    // --- Gaze ---

    public void setForcedGazeTarget(Entity target) {
        this.forcedGazeTarget = target;
    }

    public void clearForcedGazeTarget() {
        this.forcedGazeTarget = null;
    }

    // --- Variants / synched state ---

    public void setDarkVariant(boolean dark) {
        this.f_19804_.m_135381_(DATA_DARK_VARIANT, dark);
    }

    public boolean isDarkVariant() {
        return this.f_19804_.m_135370_(DATA_DARK_VARIANT);
    }

    public void setCrawling(boolean crawling) {
        this.f_19804_.m_135381_(DATA_CRAWLING, crawling);
    }

    public boolean isCrawling() {
        return this.f_19804_.m_135370_(DATA_CRAWLING);
    }

    // A crawling Alex lies flat (the renderer turns her over): set at the centre of a one-block passage, she fits its upper half
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return this.isCrawling() ? EntityDimensions.m_20395_(0.6F, 0.5F) : super.m_6972_(pose);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> accessor) {
        super.m_7350_(accessor);
        if (DATA_CRAWLING.equals(accessor)) {
            this.m_6210_();
        }
    }

    // --- Scene modes ---

    /**
     * Alex stands behind the player staring at them; she vanishes as soon as someone turns and looks at her.
     * The controller plays the "behind you" sound itself, so no spawn laugh.
     */
    public void setBehindYouMode(ServerPlayer player) {
        this.behindYouMode = true;
        this.setForcedGazeTarget(player);
        this.getPersistentData().m_128379_(NBT_SUPPRESS_LAUGH, true);
    }

    /** While passing by, the controller drives position and facing: Alex does not turn to anyone. */
    public void setTunnelPassByMode(boolean enabled) {
        this.getPersistentData().m_128379_(TunnelPassByController.NBT_TUNNEL_PASS_BY, enabled);
    }

    private boolean isTunnelPassByMode() {
        return this.getPersistentData().m_128471_(TunnelPassByController.NBT_TUNNEL_PASS_BY);
    }

    private boolean isBolting() {
        return this.getPersistentData().m_128471_(NBT_BOLTING_MODE);
    }

    // --- Ticking ---

    @Override
    public void m_8107_() {
        super.m_8107_();

        if (this.m_9236_().f_46443_ || this.m_213877_()) {
            return;
        }

        if (!this.spawnLaughChecked) {
            this.spawnLaughChecked = true;
            playSpawnLaugh();
        }

        this.lifeTicks++;
        int lifetime = this.behindYouMode ? BEHIND_YOU_LIFETIME_TICKS : LIFETIME_TICKS;
        if (this.lifeTicks >= lifetime) {
            AlexHorrorMod.LOGGER.info("[Alex] despawn reason=LIFETIME alex={} ticks={} behindYou={}",
                    this.m_20148_(), this.lifeTicks, this.behindYouMode);
            this.m_146870_();
            return;
        }

        if (this.behindYouMode) {
            Player watcher = findPlayerLookingClosely();
            if (watcher != null) {
                AlexHorrorMod.LOGGER.info("[Alex] despawn reason=BEHIND_YOU_SEEN alex={} player={} ticks={}",
                        this.m_20148_(), watcher.m_36316_().getName(), this.lifeTicks);
                this.m_146870_();
                return;
            }
        }

        if (isTunnelPassByMode() || isBolting()) {
            return;
        }

        Entity target = resolveGazeTarget();
        if (target != null) {
            lookAtEntity(target);
        }
    }

    private void playSpawnLaugh() {
        CompoundTag data = this.getPersistentData();
        if (data.m_128471_(NBT_SUPPRESS_LAUGH) || data.m_128471_(NBT_SUMMON_LAUGH_PLAYED)) {
            return;
        }
        boolean burningBase = this.m_19880_().contains(BurningBaseController.TAG_BURNING_BASE_SPAWN)
                || data.m_128471_(BurningBaseController.NBT_BURNING_BASE_SPAWN);
        SoundEvent laugh = burningBase ? ModSounds.ALEX_LAUGH_BURNING_BASE.get() : ModSounds.ALEX_WATCH_LAUGH.get();
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                laugh, SoundSource.HOSTILE, 1.2F, 1.0F);
        // Played once: a reloaded Alex does not laugh again
        data.m_128379_(NBT_SUMMON_LAUGH_PLAYED, true);
    }

    @Nullable
    private Entity resolveGazeTarget() {
        if (this.forcedGazeTarget != null) {
            if (this.forcedGazeTarget.m_6084_() && !this.forcedGazeTarget.m_213877_()
                    && this.forcedGazeTarget.m_9236_() == this.m_9236_()) {
                return this.forcedGazeTarget;
            }
            this.forcedGazeTarget = null;
        }
        return this.m_9236_().m_45930_(this, GAZE_RANGE);
    }

    @Nullable
    private Player findPlayerLookingClosely() {
        for (Player player : this.m_9236_().m_6907_()) {
            if (player.m_5833_() || !player.m_6084_()) {
                continue;
            }
            Vec3 toAlex = this.m_146892_().m_82546_(player.m_146892_());
            double distance = toAlex.m_82553_();
            if (distance > BEHIND_YOU_LOOK_DISTANCE) {
                continue;
            }
            if (distance < 1.0E-6) {
                return player;
            }
            double dot = player.m_20154_().m_82541_().m_82526_(toAlex.m_82490_(1.0 / distance));
            if (dot >= BEHIND_YOU_LOOK_DOT && player.m_142582_(this)) {
                return player;
            }
        }
        return null;
    }

    private void lookAtEntity(Entity target) {
        Vec3 delta = target.m_146892_().m_82546_(this.m_146892_());
        double horiz = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        if (horiz < 1.0E-6 && Math.abs(delta.f_82480_) < 1.0E-6) {
            return;
        }
        float yaw = (float) (Mth.m_14136_(-delta.f_82479_, delta.f_82481_) * (180.0 / Math.PI));
        float pitch = (float) -(Mth.m_14136_(delta.f_82480_, horiz) * (180.0 / Math.PI));

        this.m_5616_(yaw);
        this.f_20883_ = yaw;
        this.m_146922_(yaw);
        this.m_146926_(pitch);
    }

    // --- Sounds ---

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return ModSounds.ALEX_WHEN_HIT.get();
    }

    // --- NBT ---

    @Override
    public void m_7380_(CompoundTag compound) {
        super.m_7380_(compound);
        compound.m_128379_(NBT_DARK_VARIANT, this.isDarkVariant());
        compound.m_128379_(NBT_CRAWLING, this.isCrawling());
        compound.m_128379_(NBT_BEHIND_YOU, this.behindYouMode);
        compound.m_128405_(NBT_LIFE_TICKS, this.lifeTicks);
    }

    @Override
    public void m_7378_(CompoundTag compound) {
        super.m_7378_(compound);
        this.setDarkVariant(compound.m_128471_(NBT_DARK_VARIANT));
        this.setCrawling(compound.m_128471_(NBT_CRAWLING));
        this.behindYouMode = compound.m_128471_(NBT_BEHIND_YOU);
        this.lifeTicks = compound.m_128451_(NBT_LIFE_TICKS);
    }

    // --- Attributes ---

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22278_, 1.0);
    }
}
