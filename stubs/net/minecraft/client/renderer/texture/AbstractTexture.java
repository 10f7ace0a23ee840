// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture: a texture; filter settings only matter on a GPU.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
    public void m_117960_(boolean blur, boolean mipmap) {
    }
}
