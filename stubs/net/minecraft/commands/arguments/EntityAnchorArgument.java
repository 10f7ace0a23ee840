// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityAnchorArgument: feet/eyes anchor for looking at a point.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    public enum Anchor {
        FEET,
        EYES
    }
}
