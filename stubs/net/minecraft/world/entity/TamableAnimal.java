// Stand-in for Minecraft's net.minecraft.world.entity.TamableAnimal: animal that can be tamed by an owner.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

import standin.HostLog;

public abstract class TamableAnimal extends Animal {
    private boolean tame;
    private UUID ownerUUID;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean m_21824_() {
        return tame;
    }

    public boolean isTame() {
        return m_21824_();
    }

    // Host: the launcher tames pets for the pet jobs.
    public void m_7105_(boolean tame) {
        this.tame = tame;
    }

    // Host: fed its taming food by a player, an untamed pet becomes theirs (at once here; vanilla gives one chance in three).
    protected InteractionResult hostTameWith(Player player, InteractionHand hand, Item food) {
        ItemStack stack = player.m_21120_(hand);
        if (tame || !stack.m_150930_(food)) {
            return InteractionResult.PASS;
        }
        stack.m_41764_(stack.m_41613_() - 1);
        m_7105_(true);
        m_21816_(player.m_20148_());
        HostLog.print("tame", m_6095_().hostId() + String.format(java.util.Locale.ROOT, " %.2f %.2f %.2f", m_20185_(), m_20186_(), m_20189_()) + " by " + player.m_36316_().getName());
        return InteractionResult.SUCCESS;
    }

    public UUID m_21805_() {
        return ownerUUID;
    }

    public UUID getOwnerUUID() {
        return m_21805_();
    }

    public void m_21816_(UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (ownerUUID != null) {
            tag.m_128362_("Owner", ownerUUID);
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("Owner")) {
            ownerUUID = tag.m_128342_("Owner");
            tame = true;
        }
    }
}
