// Stand-in for Minecraft's net.minecraft.world.item.AxeItem: a plain item type the code tells apart by class.
package net.minecraft.world.item;

public class AxeItem extends Item {
    public AxeItem(Properties properties) {
        super(properties);
    }
}
