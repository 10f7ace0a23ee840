// Stand-in for Exposure's io.github.mortuusars.exposure.world.item.camera.CameraItem: a camera whose "Active" flag lives in the stack's tag; a right-click raises it, the next ones take pictures.
package io.github.mortuusars.exposure.world.item.camera;

import io.github.mortuusars.exposure.Exposure;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import standin.HostLog;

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

    // Host: the first right-click raises the camera to the eye (viewfinder), the next take a picture; the photograph goes to the inventory.
    @Override
    public void hostUse(Level level, Player player, InteractionHand hand) {
        ItemStack camera = player.m_21120_(hand);
        if (!isActive(camera)) {
            setActive(camera, true);
            HostLog.print("exposure", player.m_36316_().getName() + " raises the camera");
            return;
        }
        player.m_150109_().m_36054_(Exposure.captureFrame(player, camera));
    }
}
