// Stand-in for Exposure's io.github.mortuusars.exposure.forge.api.event.ModifyFrameExtraDataEvent: lets mods add data to a captured frame.
package io.github.mortuusars.exposure.forge.api.event;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

public class ModifyFrameExtraDataEvent extends Event {
    private final Entity cameraHolder;
    private final ItemStack camera;
    private final CompoundTag data;

    public ModifyFrameExtraDataEvent(Entity cameraHolder, ItemStack camera, CompoundTag data) {
        this.cameraHolder = cameraHolder;
        this.camera = camera;
        this.data = data;
    }

    public Entity getCameraHolderEntity() {
        return cameraHolder;
    }

    public ItemStack getCamera() {
        return camera;
    }

    public CompoundTag getData() {
        return data;
    }
}
