// Stand-in for Minecraft's net.minecraft.world.item.CrossbowItem: a plain item type the code tells apart by class.
package net.minecraft.world.item;

public class CrossbowItem extends Item {
    public CrossbowItem(Properties properties) {
        super(properties);
    }
}
