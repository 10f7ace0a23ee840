// Stand-in for Minecraft's net.minecraft.world.entity.animal.Wolf: tamable vanilla wolf.
package net.minecraft.world.entity.animal;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Wolf extends TamableAnimal implements NeutralMob {
    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        return hostTameWith(player, hand, Items.BONE);
    }
}
