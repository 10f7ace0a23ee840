// Stand-in for Minecraft's net.minecraft.world.level.block.GlassBlock: a clear glass block.
package net.minecraft.world.level.block;

public class GlassBlock extends Block {
    public GlassBlock(Properties properties) {
        super(properties);
    }
}
