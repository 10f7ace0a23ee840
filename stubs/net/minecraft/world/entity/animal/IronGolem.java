// Stand-in for Minecraft's net.minecraft.world.entity.animal.IronGolem: vanilla iron golem.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.level.Level;

public class IronGolem extends AbstractGolem implements NeutralMob {
    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
    }
}
