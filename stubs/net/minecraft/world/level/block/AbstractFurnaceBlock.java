// Stand-in for Minecraft's net.minecraft.world.level.block.AbstractFurnaceBlock: base of furnace, smoker and blast furnace.
package net.minecraft.world.level.block;

public class AbstractFurnaceBlock extends Block {
    public AbstractFurnaceBlock(Properties properties) {
        super(properties);
    }
}
