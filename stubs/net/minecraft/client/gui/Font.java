// Stand-in for Minecraft's net.minecraft.client.gui.Font: fixed-width text metrics and word wrapping.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final Font DEFAULT = new Font();
    private static final int CHAR_WIDTH = 6;

    public int m_92895_(String text) {
        return text.length() * CHAR_WIDTH;
    }

    public int m_92724_(FormattedCharSequence text) {
        return this.m_92895_(text.text());
    }

    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String word : text.getString().split(" ")) {
            if (current.length() > 0 && this.m_92895_(current + " " + word) > maxWidth) {
                lines.add(line(current.toString()));
                current.setLength(0);
            }
            if (current.length() > 0) {
                current.append(' ');
            }
            current.append(word);
        }
        lines.add(line(current.toString()));
        return lines;
    }

    private static FormattedCharSequence line(String text) {
        return () -> text;
    }
}
