// Stand-in for Minecraft's net.minecraft.WorldVersion: the running game version.
package net.minecraft;

public interface WorldVersion {
    // getName
    String m_132493_();
}
