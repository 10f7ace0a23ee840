// Stand-in for Minecraft's net.minecraft.world.InteractionResult: outcome of a use/interact call.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL
}
