// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType: only named through its registry keys.
package net.minecraft.world.level.dimension;

public class DimensionType {
}
