// Stand-in for Minecraft's net.minecraft.world.level.block.BarrelBlock: a barrel block.
package net.minecraft.world.level.block;

public class BarrelBlock extends Block {
    public BarrelBlock(Properties properties) {
        super(properties);
    }
}
