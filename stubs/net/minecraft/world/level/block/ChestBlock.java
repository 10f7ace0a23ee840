// Stand-in for Minecraft's net.minecraft.world.level.block.ChestBlock: a chest block.
package net.minecraft.world.level.block;

public class ChestBlock extends Block {
    public ChestBlock(Properties properties) {
        super(properties);
    }
}
