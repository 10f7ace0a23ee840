// Stand-in for Minecraft's net.minecraft.client.renderer.PostChain: a post-processing effect; loading and closing it is what a player sees.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import standin.HostLog;

public class PostChain implements AutoCloseable {
    private final ResourceLocation effect;
    private int processedFrames;

    public PostChain(TextureManager textureManager, ResourceManager resourceManager, RenderTarget screenTarget, ResourceLocation effect) {
        this.effect = effect;
        HostLog.print("effect", "post chain loaded " + effect);
    }

    public void m_110025_(int width, int height) {
    }

    public void m_110023_(float partialTick) {
        this.processedFrames++;
    }

    @Override
    public void close() {
        HostLog.print("effect", "post chain closed " + this.effect + " after " + this.processedFrames + " frames");
    }
}
