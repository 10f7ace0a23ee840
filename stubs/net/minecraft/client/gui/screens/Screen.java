// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: a GUI screen with size, title, font and its widgets.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = Font.DEFAULT;
        this.f_96543_ = width;
        this.f_96544_ = height;
        this.widgets.clear();
        this.m_7856_();
    }

    protected void m_7856_() {
    }

    protected <T extends AbstractWidget> T m_142416_(T widget) {
        this.widgets.add(widget);
        return widget;
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : this.widgets) {
            widget.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    public void m_280273_(GuiGraphics graphics) {
    }

    public void m_7379_() {
        this.f_96541_.m_91152_(null);
    }

    public boolean m_6913_() {
        return true;
    }

    public boolean m_7043_() {
        return true;
    }

    // Host hook: the widgets the screen added in init, in order.
    public List<AbstractWidget> hostWidgets() {
        return new ArrayList<>(this.widgets);
    }

    // Host hook: what a player sees: screen class, title and each widget's label.
    public String hostDescribe() {
        StringBuilder line = new StringBuilder(this.getClass().getName());
        line.append(" \"").append(this.f_96539_.getString()).append('"');
        for (AbstractWidget widget : this.widgets) {
            line.append(" | ").append(widget.hostDescribe());
        }
        return line.toString();
    }

    // Host hook: the player clicks the widget with this label; false when there is none.
    public boolean hostPress(String label) {
        for (AbstractWidget widget : this.hostWidgets()) {
            if (widget.m_6035_().getString().equals(label)) {
                widget.m_5716_(widget.m_252754_() + widget.m_5711_() / 2.0, widget.m_252907_() + widget.m_93694_() / 2.0);
                return true;
            }
        }
        return false;
    }

    // Host hook: the player presses Escape.
    public void hostEscape() {
        if (this.m_6913_()) {
            this.m_7379_();
        }
    }
}
