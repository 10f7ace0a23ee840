// Stand-in for Minecraft's net.minecraft.world.item.PickaxeItem: correct tool for blocks tagged mineable/pickaxe.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public class PickaxeItem extends Item {
    public PickaxeItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean m_8096_(BlockState state) {
        return state.m_204336_(BlockTags.f_144282_);
    }
}
