// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure: a structure kind, named by its registry entry.
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}
