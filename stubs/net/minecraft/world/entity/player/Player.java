// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: living entity with a profile, inventory and abilities.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        this.f_36095_ = new InventoryMenu(inventory, !level.f_46443_, this);
        this.f_36096_ = f_36095_;
        m_20084_(profile.getId());
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, 0.0F);
        this.f_20885_ = yRot;
        this.f_20883_ = yRot;
    }

    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_() || m_9236_().f_46443_) {
            return null;
        }
        Vec3 look = m_20154_();
        ItemEntity drop = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        drop.m_32010_(40);
        if (includeThrowerName) {
            drop.m_32052_(m_20148_());
        }
        drop.m_20334_(look.f_82479_ * 0.3, look.f_82480_ * 0.3 + 0.1, look.f_82481_ * 0.3);
        m_9236_().m_7967_(drop);
        return drop;
    }

    public GameProfile m_36316_() {
        return gameProfile;
    }

    public GameProfile getGameProfile() {
        return m_36316_();
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    public void m_6885_() {
    }

    @Override
    public String m_6302_() {
        return gameProfile.getName();
    }

    // A player's name is its profile name (a custom name only for named mobs).
    @Override
    public Component m_7755_() {
        return Component.m_237113_(gameProfile.getName());
    }

    @Override
    public boolean m_6673_(net.minecraft.world.damagesource.DamageSource source) {
        return super.m_6673_(source) || (abilities.f_35934_ && !"outOfWorld".equals(source.m_19385_()) && !"genericKill".equals(source.m_19385_()));
    }

    public void m_5706_(Entity target) {
        if (target.m_6469_(new net.minecraft.world.damagesource.DamageSource("player", this, this), 1.0F)
                && target instanceof LivingEntity living) {
            double yaw = Math.toRadians(m_146908_());
            living.m_147240_(0.4, Math.sin(yaw), -Math.cos(yaw));
        }
    }

    public void attack(Entity target) {
        m_5706_(target);
    }

    public boolean isSpectator() {
        return m_5833_();
    }

    public boolean isCreative() {
        return m_7500_();
    }

    public boolean m_7500_() {
        return abilities.f_35937_;
    }

    @Override
    public boolean m_5833_() {
        return false;
    }

    public void m_5661_(Component message, boolean actionBar) {
    }

    @Override
    public float m_20192_() {
        return m_20089_() == Pose.CROUCHING ? 1.27F : 1.62F;
    }

    @Override
    public SoundSource m_5720_() {
        return SoundSource.PLAYERS;
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        ItemStack value = stack == null ? ItemStack.f_41583_ : stack;
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, value);
            case OFFHAND -> inventory.f_35976_.set(0, value);
            default -> inventory.f_35975_.set(slot.m_20749_(), value);
        }
        inventory.m_6596_();
    }

    @Override
    protected boolean hostFalls() {
        return super.hostFalls() && !abilities.f_35935_;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (m_9236_().f_46443_ || m_5833_() || m_21224_()) {
            return;
        }
        for (ItemEntity item : m_9236_().m_45976_(ItemEntity.class, m_20191_().m_82377_(1.0, 0.5, 1.0))) {
            item.m_6123_(this);
        }
    }

    @Override
    protected void m_6153_() {
        f_20919_++;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
    }

    public enum BedSleepingProblem {
        NOT_POSSIBLE_HERE,
        NOT_POSSIBLE_NOW,
        TOO_FAR_AWAY,
        OBSTRUCTED,
        OTHER_PROBLEM,
        NOT_SAFE
    }
}
