// Stand-in for Forge's net.minecraftforge.client.event.RenderLevelStageEvent: fired at each stage of drawing the level.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraftforge.eventbus.api.Event;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final float partialTick;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, float partialTick) {
        this.stage = stage;
        this.partialTick = partialTick;
    }

    public Stage getStage() {
        return this.stage;
    }

    public float getPartialTick() {
        return this.partialTick;
    }

    public enum Stage {
        AFTER_SKY,
        AFTER_LEVEL
    }
}
