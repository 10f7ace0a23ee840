// Stand-in for Minecraft's net.minecraft.world.level.block.ButtonBlock: a button.
package net.minecraft.world.level.block;

public class ButtonBlock extends Block {
    public ButtonBlock(Properties properties) {
        super(properties);
    }
}
