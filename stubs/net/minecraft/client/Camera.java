// Stand-in for Minecraft's net.minecraft.client.Camera: the view the level is rendered from (the sky step takes it and reads nothing of it).
package net.minecraft.client;

public class Camera {
}
