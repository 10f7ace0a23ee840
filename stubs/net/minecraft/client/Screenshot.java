// Stand-in for Minecraft's net.minecraft.client.Screenshot: nothing is rendered, so a capture is a blank black image of the target's size.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public final class Screenshot {
    private Screenshot() {
    }

    public static NativeImage m_92279_(RenderTarget target) {
        NativeImage image = new NativeImage(target.width, target.height, false);
        for (int y = 0; y < target.height; y++) {
            for (int x = 0; x < target.width; x++) {
                image.m_84988_(x, y, 0xFF000000);
            }
        }
        return image;
    }
}
