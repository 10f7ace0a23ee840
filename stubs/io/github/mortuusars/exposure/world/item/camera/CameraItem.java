// Stand-in for Exposure's io.github.mortuusars.exposure.world.item.camera.CameraItem: a camera whose "Active" flag lives in the stack's tag.
package io.github.mortuusars.exposure.world.item.camera;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class CameraItem extends Item {
    public CameraItem(Properties properties) {
        super(properties);
    }

    public boolean isActive(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128471_("Active");
    }

    public void setActive(ItemStack stack, boolean active) {
        stack.m_41784_().m_128379_("Active", active);
    }
}
