// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: entity with health, attributes, equipment and effects.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import standin.HostLog;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, Double> attributes = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private float health;
    private boolean dead;
    private boolean sprinting;
    private float maxUpStep = 0.6F;

    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    public int f_20919_;
    public int f_20916_;
    public float f_20902_;
    private int lastHurtByMobTimestamp;
    private BlockPos sleepingPos;
    // Mojang-name fields written by the Mojang-name files (render interpolation only)
    public float yHeadRotO;
    public float yBodyRot;
    public float yBodyRotO;
    public boolean f_20911_;
    public int f_20913_;
    public InteractionHand f_20912_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        @SuppressWarnings("unchecked")
        AttributeSupplier supplier = DefaultAttributes.m_22297_((EntityType<? extends LivingEntity>) type);
        if (supplier == null) {
            supplier = m_21183_().m_22265_();
        }
        attributes.putAll(supplier.hostValues());
        this.health = m_21233_();
        this.f_20885_ = m_146908_();
        this.f_20883_ = m_146908_();
    }

    @Override
    protected void m_8097_() {
    }

    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.m_22244_()
                .m_22266_(Attributes.f_22276_)
                .m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_);
    }

    // Host: the current value of an attribute (its base value; the mod adds no modifiers).
    public double hostAttributeValue(Attribute attribute) {
        return attributes.getOrDefault(attribute, attribute.m_22082_());
    }

    // health

    public float m_21223_() {
        return health;
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(health, m_21233_()));
    }

    public float m_21233_() {
        return (float) hostAttributeValue(Attributes.f_22276_);
    }

    public boolean m_21224_() {
        return m_21223_() <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && m_21223_() > 0.0F;
    }

    public boolean m_6673_(DamageSource source) {
        return m_20147_() && !"outOfWorld".equals(source.m_19385_()) && !"genericKill".equals(source.m_19385_());
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source) || m_9236_().f_46443_ || m_21224_() || amount <= 0.0F) {
            return false;
        }
        f_20916_ = 10;
        if (source.m_7639_() instanceof LivingEntity) {
            lastHurtByMobTimestamp = f_19797_;
        }
        m_21153_(m_21223_() - amount);
        if (m_21224_()) {
            SoundEvent sound = m_5592_();
            if (sound != null) {
                m_5496_(sound, m_6121_(), m_6100_());
            }
            m_6667_(source);
        } else {
            SoundEvent sound = m_7975_(source);
            if (sound != null) {
                m_5496_(sound, m_6121_(), m_6100_());
            }
        }
        return true;
    }

    public void m_6667_(DamageSource source) {
        if (!dead) {
            dead = true;
            m_20124_(Pose.DYING);
        }
    }

    protected void m_6153_() {
        f_20919_++;
        if (f_20919_ >= 20 && !m_213877_()) {
            m_142687_(RemovalReason.KILLED);
        }
    }

    @Override
    public void m_6074_() {
        m_6469_(new DamageSource("genericKill", null, null), Float.MAX_VALUE);
    }

    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        int damage = (int) Math.ceil((fallDistance - 3.0F) * multiplier);
        if (damage > 0) {
            m_6469_(source, damage);
            return true;
        }
        return false;
    }

    @Override
    protected void m_7840_(double y, boolean onGround, BlockState state, BlockPos pos) {
        if (onGround && f_19789_ > 0.0F) {
            m_142535_(f_19789_, 1.0F, new DamageSource("fall", null, null));
        }
    }

    // sounds

    protected SoundEvent m_7975_(DamageSource source) {
        return null;
    }

    protected SoundEvent m_5592_() {
        return null;
    }

    protected float m_6121_() {
        return 1.0F;
    }

    public float m_6100_() {
        return (f_19796_.m_188501_() - f_19796_.m_188501_()) * 0.2F + 1.0F;
    }

    // rotation

    @Override
    public float m_6080_() {
        return f_20885_;
    }

    @Override
    public void m_5616_(float yHeadRot) {
        this.f_20885_ = yHeadRot;
    }

    public void m_5618_(float yBodyRot) {
        this.f_20883_ = yBodyRot;
    }

    public void setYHeadRot(float yHeadRot) {
        m_5616_(yHeadRot);
    }

    public void setYBodyRot(float yBodyRot) {
        m_5618_(yBodyRot);
        this.yBodyRot = yBodyRot;
    }

    public void m_147240_(double strength, double x, double z) {
        strength *= 1.0 - hostAttributeValue(Attributes.f_22278_);
        if (strength <= 0.0) {
            return;
        }
        hurtMarked = true;
        Vec3 motion = m_20184_();
        double length = Math.sqrt(x * x + z * z);
        if (length < 1.0E-7) {
            return;
        }
        double kx = x / length * strength;
        double kz = z / length * strength;
        m_20334_(motion.f_82479_ / 2.0 - kx, m_20096_() ? Math.min(0.4, motion.f_82480_ / 2.0 + strength) : motion.f_82480_, motion.f_82481_ / 2.0 - kz);
    }

    public HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }

    // equipment

    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack);
    }

    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public void m_21011_(InteractionHand hand, boolean updateSelf) {
        if (!f_20911_ || f_20913_ >= 3 || f_20913_ < 0) {
            f_20913_ = -1;
            f_20911_ = true;
            f_20912_ = hand;
        }
    }

    public void m_6674_(InteractionHand hand) {
        m_21011_(hand, false);
    }

    protected void m_21203_() {
        if (f_20911_) {
            f_20913_++;
            if (f_20913_ >= 6) {
                f_20913_ = 0;
                f_20911_ = false;
            }
        } else {
            f_20913_ = 0;
        }
    }

    public boolean m_5803_() {
        return sleepingPos != null;
    }

    public Optional<BlockPos> m_21257_() {
        return Optional.ofNullable(sleepingPos);
    }

    // Host: the launcher puts a player to bed.
    public void m_21250_(BlockPos pos) {
        this.sleepingPos = pos;
    }

    public float m_6103_() {
        return 0.0F;
    }

    public int m_21213_() {
        return lastHurtByMobTimestamp;
    }

    public boolean m_6147_() {
        return !m_5833_() && m_9236_().m_8055_(m_20183_()).m_204336_(BlockTags.f_13082_);
    }

    public boolean m_21255_() {
        return m_20089_() == Pose.FALL_FLYING;
    }

    // effects

    public boolean m_7292_(MobEffectInstance effect) {
        MobEffectInstance current = effects.get(effect.m_19544_());
        if (current == null || effect.m_19564_() > current.m_19564_()
                || (effect.m_19564_() == current.m_19564_() && effect.m_19557_() > current.m_19557_())) {
            effects.put(effect.m_19544_(), effect);
            if (this instanceof Player player && !m_9236_().f_46443_) {
                HostLog.print("effect", player.m_6302_() + " " + effect);
            }
        }
        return true;
    }

    public boolean addEffect(MobEffectInstance effect) {
        return m_7292_(effect);
    }

    // movement

    public boolean m_20142_() {
        return sprinting;
    }

    public void m_6858_(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public void setSprinting(boolean sprinting) {
        m_6858_(sprinting);
    }

    public void m_274367_(float maxUpStep) {
        this.maxUpStep = maxUpStep;
    }

    public boolean m_6094_() {
        return m_6084_();
    }

    protected void m_7324_(Entity entity) {
    }

    protected void m_6138_() {
    }

    public boolean hasLineOfSight(Entity other) {
        return m_142582_(other);
    }

    public boolean isSleeping() {
        return m_5803_();
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        m_8061_(slot, stack);
    }

    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) {
            return false;
        }
        Vec3 from = m_146892_();
        Vec3 to = other.m_146892_();
        if (from.m_82554_(to) > 128.0) {
            return false;
        }
        return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }

    // ticking

    @Override
    public void m_8119_() {
        // Forge's ForgeHooks.onLivingTick: a canceled LivingTickEvent skips the tick.
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent(this))) {
            return;
        }
        m_6075_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        if (f_20916_ > 0) {
            f_20916_--;
        }
        if (!m_9236_().f_46443_) {
            tickEffects();
            if (m_6060_() && f_19797_ % 20 == 0) {
                m_6469_(new DamageSource("onFire", null, null), 1.0F);
            }
        }
        m_21203_();
        m_8107_();
        if (m_21224_()) {
            m_6153_();
        }
    }

    private void tickEffects() {
        effects.values().removeIf(effect -> !effect.hostTick());
    }

    public void m_8107_() {
        if (!m_21224_()) {
            hostServerAiStep();
        }
        if (hostFalls()) {
            m_20256_(m_20184_().m_82520_(0.0, -0.08, 0.0));
        }
        if (m_6147_()) {
            // On a ladder or vine a fall is held to a slow slide (handleOnClimbable).
            m_20334_(m_20184_().f_82479_, Math.max(m_20184_().f_82480_, -0.15), m_20184_().f_82481_);
            f_19789_ = 0.0F;
        }
        m_6478_(MoverType.SELF, m_20184_());
        double friction = m_20096_() ? 0.546 : 0.91;
        Vec3 after = m_20184_();
        m_20334_(after.f_82479_ * friction, after.f_82480_ * 0.98, after.f_82481_ * friction);
        if (m_20096_()) {
            m_20334_(m_20184_().f_82479_, 0.0, m_20184_().f_82481_);
        }
    }

    // Host: whether gravity pulls this entity down.
    protected boolean hostFalls() {
        return !m_20068_();
    }

    // Host: the AI step a mob runs each tick before moving.
    protected void hostServerAiStep() {
    }

    // saving

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", health);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) {
            health = tag.m_128457_("Health");
        }
    }
}
