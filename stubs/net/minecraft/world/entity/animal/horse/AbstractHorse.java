// Stand-in for Minecraft's net.minecraft.world.entity.animal.horse.AbstractHorse: base of rideable horses.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Animal {
    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }
}
