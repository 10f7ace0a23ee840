// Stand-in for Minecraft's net.minecraft.world.entity.Mob: living entity driven by goals, navigation and look/jump controls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector();
    public final GoalSelector f_21346_ = new GoalSelector();
    protected PathNavigation f_21344_;
    protected LookControl f_21365_;
    protected JumpControl f_21343_;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private int ambientSoundTime;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21365_ = new LookControl(this);
        this.f_21343_ = new JumpControl(this);
        this.f_21344_ = m_6037_(level);
        if (level != null && !level.f_46443_) {
            m_8099_();
        }
    }

    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_();
    }

    protected void m_8099_() {
    }

    protected PathNavigation m_6037_(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public PathNavigation m_21573_() {
        return f_21344_;
    }

    public PathNavigation getNavigation() {
        return m_21573_();
    }

    public LookControl m_21563_() {
        return f_21365_;
    }

    public LookControl getLookControl() {
        return m_21563_();
    }

    public JumpControl m_21569_() {
        return f_21343_;
    }

    public void setPersistenceRequired() {
        m_21530_();
    }

    public void setNoAi(boolean noAi) {
        m_21557_(noAi);
    }

    public boolean isNoAi() {
        return m_21525_();
    }

    public LivingEntity getTarget() {
        return m_5448_();
    }

    public void setTarget(LivingEntity target) {
        m_6710_(target);
    }

    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data, CompoundTag tag) {
        return data;
    }

    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data, CompoundTag tag) {
        return m_6518_(level, difficulty, reason, data, tag);
    }

    public void m_21530_() {
        this.persistenceRequired = true;
    }

    public void m_21557_(boolean noAi) {
        // A mob in the level that stops or resumes its AI is seen to freeze or move again.
        if (noAi != this.noAi && m_9236_() != null && m_9236_().hostEntities().contains(this)) {
            standin.HostLog.print("entity", String.format(java.util.Locale.ROOT, "%s %.2f %.2f %.2f noAi=%s",
                    m_6095_().hostId(), m_20185_(), m_20186_(), m_20189_(), noAi));
        }
        this.noAi = noAi;
    }

    public boolean m_21525_() {
        return noAi;
    }

    public LivingEntity m_5448_() {
        return target;
    }

    public void m_6710_(LivingEntity target) {
        this.target = target;
    }

    public boolean m_7327_(Entity target) {
        float damage = 2.0F;
        boolean hurt = target.m_6469_(new DamageSource("mob", this, this), damage);
        if (hurt && target instanceof LivingEntity living) {
            double yaw = Math.toRadians(m_146908_());
            living.m_147240_(0.4, Math.sin(yaw), -Math.cos(yaw));
        }
        return hurt;
    }

    public void m_21409_(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        if (!m_9236_().f_46443_) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = m_6844_(slot);
                if (!stack.m_41619_() && f_19796_.m_188501_() < dropChances.getOrDefault(slot, 0.085F)) {
                    m_20000_(stack, 0.0F);
                    m_8061_(slot, ItemStack.f_41583_);
                }
            }
        }
    }

    public void m_21391_(Entity entity, float maxYaw, float maxPitch) {
        double dx = entity.m_20185_() - m_20185_();
        double dz = entity.m_20189_() - m_20189_();
        double dy = entity.m_20188_() - m_20188_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
        m_146926_(rotlerp(m_146909_(), pitch, maxPitch));
        m_146922_(rotlerp(m_146908_(), yaw, maxYaw));
    }

    private static float rotlerp(float from, float to, float maxDelta) {
        float delta = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        return from + Math.max(-maxDelta, Math.min(maxDelta, delta));
    }

    // Host: a jump asked for by the jump control.
    public void hostJump() {
        if (m_20096_() || m_20069_()) {
            m_20334_(m_20184_().f_82479_, 0.42, m_20184_().f_82481_);
            m_6853_(false);
        }
    }

    // sounds

    protected SoundEvent m_7515_() {
        return null;
    }

    public void m_8032_() {
        SoundEvent sound = m_7515_();
        if (sound != null) {
            m_5496_(sound, m_6121_(), m_6100_());
        }
    }

    public int m_8100_() {
        return 80;
    }

    @Override
    public void m_6075_() {
        super.m_6075_();
        if (m_6084_() && m_9236_() != null && !m_9236_().f_46443_ && f_19796_.m_188503_(1000) < ambientSoundTime++) {
            ambientSoundTime = -m_8100_();
            m_8032_();
        }
    }

    // interaction

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return m_6071_(player, hand);
    }

    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public boolean m_6573_(Player player) {
        return true;
    }

    @Override
    protected void hostServerAiStep() {
        if (noAi || m_9236_().f_46443_) {
            return;
        }
        f_21346_.m_25373_();
        f_21345_.m_25373_();
        f_21344_.m_7638_();
        f_21365_.m_8128_();
        f_21343_.m_8124_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
        tag.m_128379_("NoAI", noAi);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        persistenceRequired = tag.m_128471_("PersistenceRequired");
        noAi = tag.m_128471_("NoAI");
    }
}
