// Stand-in for Minecraft's net.minecraft.world.Clearable: a block entity whose contents can be emptied (a container).
package net.minecraft.world;

public interface Clearable {
    void m_6211_();
}
