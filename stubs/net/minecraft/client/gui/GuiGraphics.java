// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: GUI drawing calls; nothing is rasterised, text calls answer their end x.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
    }

    public void m_280137_(Font font, String text, int centerX, int y, int color) {
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return x + font.m_92895_(text.getString());
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return x + font.m_92724_(text);
    }
}
