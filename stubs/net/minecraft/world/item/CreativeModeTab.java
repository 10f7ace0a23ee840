// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTab: a creative inventory tab (only its key is used).
package net.minecraft.world.item;

public class CreativeModeTab {
}
