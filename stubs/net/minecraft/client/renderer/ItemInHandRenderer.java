// Stand-in for Minecraft's net.minecraft.client.renderer.ItemInHandRenderer: the held-item renderer handed to layers; draws nothing.
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
