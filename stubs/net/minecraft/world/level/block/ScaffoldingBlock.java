// Stand-in for Minecraft's net.minecraft.world.level.block.ScaffoldingBlock: a scaffolding block.
package net.minecraft.world.level.block;

public class ScaffoldingBlock extends Block {
    public ScaffoldingBlock(Properties properties) {
        super(properties);
    }
}
