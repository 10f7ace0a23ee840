// Stand-in for Minecraft's net.minecraft.world.level.block.StairBlock: a stairs block (kept as a full block).
package net.minecraft.world.level.block;

public class StairBlock extends Block {
    public StairBlock(Properties properties) {
        super(properties);
    }
}
