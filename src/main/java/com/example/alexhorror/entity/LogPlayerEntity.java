/*
 * Models an entity tied to a target player's UUID, a log variant, an anchor point and a body yaw,
 * and configure sets all four of these after construction. The variant lives in the synced entry
 * DATA_VARIANT, while the other values are plain fields saved and restored by m_7380_ and m_7378_.
 * After the parent logic in m_8107_ and m_8119_, freezeAtAnchor runs, and when f_46443_ is false
 * it writes the stored anchor and yaw back onto the entity. turnHeadToward changes only head yaw
 * and pitch, leaving the stored body yaw alone.
 */
package com.example.alexhorror.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class LogPlayerEntity extends PathfinderMob {

    public static final String ENTITY_TAG = "alexhorror_log_player";

    /**
     * Carries the variant as an ordinal through f_19804_; m_8097_ seeds it with OAK's ordinal, and
     * setLogVariant maps null to OAK.
     */
    private static final EntityDataAccessor<Integer> DATA_VARIANT =
            SynchedEntityData.m_135353_(LogPlayerEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Stays null until configure sets it or a load finds a TargetPlayer key, and m_7380_ skips
     * that key while it is null.
     */
    private UUID targetPlayerId;
    private double anchorX;
    private double anchorY;
    private double anchorZ;
    private float bodyYaw;

    /**
     * Passes ENTITY_TAG and four further strings to m_20049_, so each instance carries them from
     * construction.
     */
    public LogPlayerEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_21530_();
        this.m_21557_(true);
        this.m_20225_(true);
        this.m_20331_(true);
        this.m_20049_(ENTITY_TAG);
        this.m_20049_("no_animations");
        this.m_20049_("vanilla_animations");
        this.m_20049_("exclude_animations");
        this.m_20049_("fresh_animations_exclude");
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_VARIANT, LogVariant.OAK.ordinal());
    }

    @Override
    protected void m_8099_() {
    }

    /**
     * A null variant or anchor falls back as setLogVariant and setAnchor define.
     */
    public void configure(LogVariant variant, UUID targetPlayerId, Vec3 anchor, float spawnYaw) {
        this.setLogVariant(variant);
        this.targetPlayerId = targetPlayerId;
        this.setAnchor(anchor);
        this.setBodyYaw(spawnYaw);
    }

    public LogVariant getLogVariant() {
        return LogVariant.byId(this.f_19804_.m_135370_(DATA_VARIANT));
    }

    public void setLogVariant(LogVariant variant) {
        this.f_19804_.m_135381_(DATA_VARIANT, (variant == null ? LogVariant.OAK : variant).ordinal());
    }

    @Nullable
    public UUID getTargetPlayerId() {
        return this.targetPlayerId;
    }

    public Vec3 getAnchorPosition() {
        return new Vec3(this.anchorX, this.anchorY, this.anchorZ);
    }

    public void setAnchor(Vec3 anchor) {
        // A null anchor falls back to the vector from m_20182_() at the moment of the call.
        Vec3 resolved = anchor == null ? this.m_20182_() : anchor;
        this.anchorX = resolved.f_82479_;
        this.anchorY = resolved.f_82480_;
        this.anchorZ = resolved.f_82481_;
    }

    /**
     * Writes one yaw to bodyYaw and to each rotation field and setter below, so none of them keeps
     * an older angle.
     */
    public void setBodyYaw(float yaw) {
        this.bodyYaw = yaw;
        this.m_146922_(yaw);
        this.f_19859_ = yaw;
        this.f_20883_ = yaw;
        this.f_20884_ = yaw;
        this.m_5616_(yaw);
        this.f_20886_ = yaw;
    }

    public void turnHeadToward(Vec3 targetEye) {
        if (targetEye == null) {
            return;
        }

        Vec3 eye = this.m_146892_();
        Vec3 delta = targetEye.m_82546_(eye);
        double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        // With the target straight above or below, the horizontal offset is near zero and gives no
        // heading, so the rotation is left as it is.
        if (horizontal < 1.0E-6D) {
            return;
        }

        // Yaw is atan2(-dx, dz) in degrees. A target one block along +X (dx=1, dz=0) gives -90,
        // and one along +Z gives 0. Pitch is the negated elevation, so a target one block up and
        // one block across gives -45.
        float headYaw = (float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.f_82480_, horizontal));
        this.m_5616_(headYaw);
        this.f_20886_ = headYaw;
        this.m_146926_(pitch);
        this.f_19860_ = pitch;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        this.freezeAtAnchor();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.freezeAtAnchor();
    }

    /**
     * Runs after the parent logic in both overridden methods, so its values are the last set in
     * each call. m_20256_ gets the zero vector, f_19789_ becomes 0, and the anchor and bodyYaw are
     * reapplied only where f_46443_ is false.
     */
    private void freezeAtAnchor() {
        this.m_21573_().m_26573_();
        this.m_20256_(Vec3.f_82478_);
        this.m_6858_(false);
        this.f_19789_ = 0.0F;
        if (!this.m_9236_().f_46443_) {
            this.m_6034_(this.anchorX, this.anchorY, this.anchorZ);
            // bodyYaw lives on the server; the client takes the rotation from its packets
            this.m_146922_(this.bodyYaw);
            this.f_19859_ = this.bodyYaw;
            this.f_20883_ = this.bodyYaw;
            this.f_20884_ = this.bodyYaw;
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Reports false for every source and amount without calling the parent.
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    protected void m_7324_(Entity entity) {
    }

    @Override
    protected void m_6138_() {
    }

    @Nullable
    protected SoundEvent m_7515_() {
        return null;
    }

    @Nullable
    protected SoundEvent m_7975_(DamageSource source) {
        return null;
    }

    @Nullable
    protected SoundEvent m_5592_() {
        return null;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("LogVariant", this.getLogVariant().ordinal());
        if (this.targetPlayerId != null) {
            tag.m_128362_("TargetPlayer", this.targetPlayerId);
        }
        tag.m_128347_("AnchorX", this.anchorX);
        tag.m_128347_("AnchorY", this.anchorY);
        tag.m_128347_("AnchorZ", this.anchorZ);
        tag.m_128350_("BodyYaw", this.bodyYaw);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.setLogVariant(LogVariant.byId(tag.m_128451_("LogVariant")));
        // Without a TargetPlayer key the field keeps the value it held before the load.
        if (tag.m_128403_("TargetPlayer")) {
            this.targetPlayerId = tag.m_128342_("TargetPlayer");
        }
        // Each missing anchor key falls back to that axis from m_20185_, m_20186_ or m_20189_,
        // read after super.m_7378_ has run.
        this.anchorX = tag.m_128441_("AnchorX") ? tag.m_128459_("AnchorX") : this.m_20185_();
        this.anchorY = tag.m_128441_("AnchorY") ? tag.m_128459_("AnchorY") : this.m_20186_();
        this.anchorZ = tag.m_128441_("AnchorZ") ? tag.m_128459_("AnchorZ") : this.m_20189_();
        // Goes through setBodyYaw so the loaded yaw reaches each rotation field, not only bodyYaw.
        this.setBodyYaw(tag.m_128457_("BodyYaw"));
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    /**
     * The emf$ getters report suppression as always on, and the setters ignore their argument.
     */
    public boolean emf$isAnimationSuppressed() {
        return true;
    }

    public boolean emf$isModelSuppressed() {
        return true;
    }

    public void emf$setAnimationSuppressed(boolean suppressed) {
    }

    public void emf$setModelSuppressed(boolean suppressed) {
    }

    public boolean emf$preventModelOverrides() {
        return true;
    }
}
