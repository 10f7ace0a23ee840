// Stand-in for Minecraft's net.minecraft.world.level.block.HopperBlock: a hopper block.
package net.minecraft.world.level.block;

public class HopperBlock extends Block {
    public HopperBlock(Properties properties) {
        super(properties);
    }
}
