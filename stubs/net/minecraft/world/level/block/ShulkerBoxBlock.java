// Stand-in for Minecraft's net.minecraft.world.level.block.ShulkerBoxBlock: a shulker box block.
package net.minecraft.world.level.block;

public class ShulkerBoxBlock extends Block {
    public ShulkerBoxBlock(Properties properties) {
        super(properties);
    }
}
