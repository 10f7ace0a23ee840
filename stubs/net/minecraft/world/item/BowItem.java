// Stand-in for Minecraft's net.minecraft.world.item.BowItem: a plain item type the code tells apart by class.
package net.minecraft.world.item;

public class BowItem extends Item {
    public BowItem(Properties properties) {
        super(properties);
    }
}
