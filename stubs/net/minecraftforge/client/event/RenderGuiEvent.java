// Stand-in for Forge's net.minecraftforge.client.event.RenderGuiEvent: fired around drawing the in-game GUI.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.eventbus.api.Event;

public abstract class RenderGuiEvent extends Event {
    private final Window window;
    private final GuiGraphics guiGraphics;

    protected RenderGuiEvent(Window window, GuiGraphics guiGraphics, float partialTick) {
        this.window = window;
        this.guiGraphics = guiGraphics;
    }

    public Window getWindow() {
        return this.window;
    }

    public GuiGraphics getGuiGraphics() {
        return this.guiGraphics;
    }

    public static class Post extends RenderGuiEvent {
        public Post(Window window, GuiGraphics guiGraphics, float partialTick) {
            super(window, guiGraphics, partialTick);
        }
    }
}
