// Stand-in for Minecraft's net.minecraft.world.item.SwordItem: a plain item type the code tells apart by class.
package net.minecraft.world.item;

public class SwordItem extends Item {
    public SwordItem(Properties properties) {
        super(properties);
    }
}
