// Stand-in for the Exposure mod's items and capture: registers exposure:camera and exposure:photograph, and turns a camera shot into a photograph.
package io.github.mortuusars.exposure;

import io.github.mortuusars.exposure.forge.api.event.ModifyFrameExtraDataEvent;
import io.github.mortuusars.exposure.world.item.PhotographItem;
import io.github.mortuusars.exposure.world.item.camera.CameraItem;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;

import standin.HostLog;

public final class Exposure {
    public static final String ID = "exposure";
    private static boolean registered;
    private static int frameCounter;

    private Exposure() {
    }

    public static final class Items {
        public static final CameraItem CAMERA = new CameraItem(new Item.Properties().m_41487_(1));
        public static final PhotographItem PHOTOGRAPH = new PhotographItem(new Item.Properties().m_41487_(1));

        private Items() {
        }
    }

    /** Host hook: registers the items, as the loaded mod would. */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        Registry.m_122965_(BuiltInRegistries.ITEM, new ResourceLocation(ID, "camera"), Items.CAMERA);
        Registry.m_122965_(BuiltInRegistries.ITEM, new ResourceLocation(ID, "photograph"), Items.PHOTOGRAPH);
    }

    /** Host hook: the holder takes a picture with the camera; mods may add extra frame data; returns the photograph. */
    public static ItemStack captureFrame(Entity holder, ItemStack camera) {
        CompoundTag extraData = new CompoundTag();
        MinecraftForge.EVENT_BUS.post(new ModifyFrameExtraDataEvent(holder, camera, extraData));
        String frameId = "exposure_" + (++frameCounter);
        CompoundTag frame = new CompoundTag();
        frame.m_128359_("id", frameId);
        frame.m_128365_("extra_data", extraData);
        ItemStack photograph = new ItemStack(Items.PHOTOGRAPH);
        photograph.m_41784_().m_128365_("photograph_frame", frame);
        HostLog.print("exposure", "frame " + frameId + " captured, extra_data=" + extraData);
        return photograph;
    }
}
