// Stand-in for Exposure's io.github.mortuusars.exposure.world.item.PhotographItem: a photograph holding its frame in the tag.
package io.github.mortuusars.exposure.world.item;

import net.minecraft.world.item.Item;

public class PhotographItem extends Item {
    public PhotographItem(Properties properties) {
        super(properties);
    }
}
