// Stand-in for Minecraft's net.minecraft.world.entity.Marker: invisible entity that only holds a position.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class Marker extends Entity {
    public Marker(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    @Override
    public void m_8119_() {
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }
}
