/*
 * Subclass of AlexEntity adding nothing; its constructor passes type and level straight through.
 */
package com.example.alexhorror.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class NullEntity extends AlexEntity {

    public NullEntity(EntityType<? extends AlexEntity> type, Level level) {
        super(type, level);
    }
}
