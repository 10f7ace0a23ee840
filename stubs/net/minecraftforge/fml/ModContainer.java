// Stand-in for Forge's net.minecraftforge.fml.ModContainer: a loaded mod with its version.
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModContainer {
    private final IModInfo info;

    public ModContainer(String version) {
        this.info = () -> version;
    }

    public IModInfo getModInfo() {
        return info;
    }
}
