// Stand-in for Minecraft's net.minecraft.SharedConstants: the game version this host stands in for (1.20.1).
package net.minecraft;

public final class SharedConstants {
    private static final WorldVersion CURRENT_VERSION = () -> "1.20.1";

    private SharedConstants() {
    }

    // getCurrentVersion
    public static WorldVersion m_183709_() {
        return CURRENT_VERSION;
    }
}
