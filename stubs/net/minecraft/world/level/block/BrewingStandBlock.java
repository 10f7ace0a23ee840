// Stand-in for Minecraft's net.minecraft.world.level.block.BrewingStandBlock: a brewing stand block.
package net.minecraft.world.level.block;

public class BrewingStandBlock extends Block {
    public BrewingStandBlock(Properties properties) {
        super(properties);
    }
}
