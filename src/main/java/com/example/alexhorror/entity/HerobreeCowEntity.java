/*
 * A stationary mob that keeps its head and body turned toward the nearest player within 64 blocks
 * and removes itself one minute after that player has seen it. On each server tick the movement
 * step clears its motion and turns it toward the player. Every tenth tick it tests line of sight
 * and view angle, and the first success sets the synced detected flag. From then on detectedTicks
 * climbs to 1200 and the entity is discarded. Damage is refused unless it looks explosive, which
 * removes the entity at once, and fire and falls never hurt it.
 */
package com.example.alexhorror.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class HerobreeCowEntity extends PathfinderMob {

    /**
     * Kept in synched entity data so clients see the same value; its default of false is
     * registered in the data definition override below.
     */
    private static final EntityDataAccessor<Boolean> DATA_DETECTED =
            SynchedEntityData.m_135353_(HerobreeCowEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Ticks since detection; it advances only while the flag is set and is zeroed when the flag is
     * cleared.
     */
    private int detectedTicks = 0;
    /**
     * 1200 ticks is one minute at the normal 20 ticks per second.
     */
    private static final int DESPAWN_AFTER_DETECTED = 1200;

    private static final double PLAYER_STARE_RADIUS = 64.0;
    private static final int LOS_CHECK_INTERVAL = 10;
    /**
     * The sight test runs once per 10 ticks, twice a second, and this counter only advances while
     * some player is in range, so it pauses when nobody is near.
     */
    private int losCheckTicks = 0;

    private static final String NBT_DETECTED_TICKS = "DetectedTicks";
    private static final String NBT_SPAWN_TIME = "SpawnTime";

    private boolean emfAnimationSuppressed = true;
    private boolean emfModelSuppressed = true;

    public HerobreeCowEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Marked persistent so it does not despawn, with gravity left on and a step height of 1.1;
        // the tags below are plain entity tags added on both sides.
        this.m_21530_();
        this.m_20242_(false);
        this.m_274367_(1.1f);
        // EMF compat: prevent all animation/model overriding
        this.m_20049_("no_animations");
        this.m_20049_("vanilla_animations");
        this.m_20049_("exclude_animations");
        this.m_20049_("fresh_animations_exclude");
        this.m_20049_("alexhorror_herobree_cow");

        // Only the server records the game time at construction into the persistent data tag.
        if (!level.f_46443_) {
            this.getPersistentData().m_128356_(NBT_SPAWN_TIME, level.m_46467_());
        }
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_DETECTED, false);
    }

    @Override
    protected void m_8099_() {
        // Only goal: stay afloat in water
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    @Override
    public void m_8107_() {
        super.m_8107_();

        if (this.m_9236_().f_46443_) return;

        // Absolutely no movement allowed
        this.m_20256_(Vec3.f_82478_);
        this.m_21573_().m_26573_();

        Player nearestPlayer = findNearestPlayer();
        if (nearestPlayer != null) {
            // Always lock eye contact
            lockLookTo(nearestPlayer);

            losCheckTicks++;
            if (losCheckTicks >= LOS_CHECK_INTERVAL) {
                losCheckTicks = 0;
                // Detection needs both an unobstructed line of sight from the player and the cow
                // inside the player's view cone; nothing in this loop clears it again, so once set
                // the countdown runs to removal.
                if (nearestPlayer.m_142582_(this) && isPlayerLookingTowards(nearestPlayer)) {
                    if (!isDetected()) {
                        setDetected(true);
                    }
                }
            }
        }

        if (isDetected()) {
            detectedTicks++;
            if (detectedTicks >= DESPAWN_AFTER_DETECTED) {
                this.m_146870_();
            }
        }
    }

    @Nullable
    private Player findNearestPlayer() {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) return null;
        return serverLevel.m_45924_(this.m_20185_(), this.m_20186_(), this.m_20189_(), PLAYER_STARE_RADIUS, false);
    }

    private boolean isPlayerLookingTowards(Player player) {
        // Both vectors are normalized, so the dot product is the cosine of the angle between the
        // player's gaze and the direction to the cow's position; above 0.5 means within 60
        // degrees, e.g. looking straight at it gives 1.0 and looking 90 degrees away gives 0.
        Vec3 playerLook = player.m_20154_().m_82541_();
        Vec3 toEntity = this.m_20182_().m_82546_(player.m_146892_()).m_82541_();
        double dot = playerLook.m_82526_(toEntity);
        return dot > 0.5;
    }

    /**
     * Locks the cow's head and body to directly face the player every tick.
     */
    private void lockLookTo(Player target) {
        Vec3 eye = this.m_146892_();
        Vec3 targetPos = target.m_146892_();
        Vec3 delta = targetPos.m_82546_(eye);
        double horiz = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        // Yaw is atan2(-dx, dz) in degrees, where zero faces +Z: a player directly +Z gives 0 and
        // directly +X gives -90; pitch is negated so a player above yields a negative, upward
        // pitch.
        float yaw   = (float) (Mth.m_14136_(-delta.f_82479_, delta.f_82481_) * (180.0 / Math.PI));
        float pitch = (float) -(Mth.m_14136_(delta.f_82480_, horiz) * (180.0 / Math.PI));

        // Head, body and entity yaw all get the same value, so the body never lags behind the
        // head.
        this.m_5616_(yaw);
        this.f_20883_ = yaw;
        this.m_146922_(yaw);
        this.m_146926_(pitch);
    }

    public boolean isDetected() {
        return this.f_19804_.m_135370_(DATA_DETECTED);
    }

    public void setDetected(boolean detected) {
        // Clearing the flag resets the counter, while setting it keeps whatever count is already
        // there.
        this.f_19804_.m_135381_(DATA_DETECTED, detected);
        if (!detected) {
            this.detectedTicks = 0;
        }
    }

    // --- Invulnerability: ALWAYS immune EXCEPT when hit by explosions (TNT, creepers, etc.) ---

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only allow damage from explosions
        if (source.m_7640_() != null &&
            (source.m_7640_().m_6095_().toString().contains("tnt") ||
             source.m_7640_().m_6095_().toString().contains("creeper") ||
             source.m_19385_().contains("explosion"))) {
            // Allow damage from explosions - kill the entity
            if (!this.m_9236_().f_46443_) {
                // A hit counts as explosive when the direct entity's type names tnt or creeper or
                // the damage id mentions explosion; a source with no direct entity is refused like
                // any other. Qualifying hits remove the entity outright instead of lowering
                // health, and true is returned on both sides.
                this.m_146870_();
            }
            return true;
        }
        // Block everything else
        return false;
    }

    // --- Fire and fall immunity ---

    @Override
    public boolean m_5825_() {
        // Fire immunity.
        return true;
    }

    @Override
    protected void m_7840_(double y, boolean onGround, BlockState state, BlockPos pos) {
        // No fall damage
    }

    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        // Returning false reports that no fall damage was taken, alongside the empty fall check
        // above.
        return false;
    }

    // --- NBT ---

    @Override
    public void m_7380_(CompoundTag compound) {
        super.m_7380_(compound);
        // Stored as an int under DetectedTicks and read back by the load override below; a missing
        // key reads as 0.
        compound.m_128405_(NBT_DETECTED_TICKS, detectedTicks);
    }

    @Override
    public void m_7378_(CompoundTag compound) {
        super.m_7378_(compound);
        detectedTicks = compound.m_128451_(NBT_DETECTED_TICKS);
    }

    // --- Attributes ---

    public static AttributeSupplier.Builder createAttributes() {
        // Zero movement speed leaves nothing for pathing to do and knockback resistance of 1.0
        // cancels knockback; the 20 health is never reduced, since damage is either refused or
        // removes the entity.
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.0) // Completely immobile - explicitly set to 0
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    // --- EMF compat ---

    public boolean emf$isAnimationSuppressed() {
        // These getters return true whatever the two fields hold, and the setters below ignore
        // their argument, so suppression cannot be switched off through them.
        return true;
    }

    public boolean emf$isModelSuppressed() {
        return true;
    }

    public void emf$setAnimationSuppressed(boolean suppressed) { }
    public void emf$setModelSuppressed(boolean suppressed) { }
    public boolean emf$preventModelOverrides() {
        return true;
    }
}
