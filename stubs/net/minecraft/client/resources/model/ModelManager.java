// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelManager: the baked model store handed to armour layers; holds nothing here.
package net.minecraft.client.resources.model;

public class ModelManager {
}
