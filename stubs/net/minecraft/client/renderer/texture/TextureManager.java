// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: textures registered by resource location.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import standin.HostLog;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        this.textures.put(location, texture);
        if (texture instanceof DynamicTexture dynamic && dynamic.m_117991_() != null) {
            HostLog.print("texture", location + " " + dynamic.m_117991_().m_84982_() + "x" + dynamic.m_117991_().m_85084_());
        }
    }

    public AbstractTexture m_118506_(ResourceLocation location) {
        return this.textures.computeIfAbsent(location, SimpleTexture::new);
    }
}
