// Stand-in for Forge's net.minecraftforge.forgespi.language.IModInfo: a loaded mod's metadata.
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    Object getVersion();
}
