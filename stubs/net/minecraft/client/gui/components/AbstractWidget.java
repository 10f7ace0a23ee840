// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractWidget: a labelled rectangle on a screen.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int m_252754_() {
        return this.x;
    }

    public int m_252907_() {
        return this.y;
    }

    public int m_5711_() {
        return this.width;
    }

    public int m_93694_() {
        return this.height;
    }

    public Component m_6035_() {
        return this.message;
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void m_5716_(double mouseX, double mouseY) {
    }

    // Host hook: the widget's kind and label as a player sees it.
    public String hostDescribe() {
        return this.getClass().getSimpleName() + " \"" + this.message.getString() + "\"";
    }
}
