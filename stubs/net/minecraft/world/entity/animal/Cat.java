// Stand-in for Minecraft's net.minecraft.world.entity.animal.Cat: tamable vanilla cat.
package net.minecraft.world.entity.animal;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Cat extends TamableAnimal {
    public Cat(EntityType<? extends Cat> type, Level level) {
        super(type, level);
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        return hostTameWith(player, hand, Items.COD);
    }

    public static AttributeSupplier.Builder m_28168_() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 10.0).m_22268_(Attributes.f_22279_, 0.3);
    }
}
