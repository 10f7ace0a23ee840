// Stand-in for Minecraft's net.minecraft.world.entity.TamableAnimal: animal that can be tamed by an owner.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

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
