// Stand-in for Minecraft's net.minecraft.world.level.block.DispenserBlock: a dispenser block.
package net.minecraft.world.level.block;

public class DispenserBlock extends Block {
    public DispenserBlock(Properties properties) {
        super(properties);
    }
}
