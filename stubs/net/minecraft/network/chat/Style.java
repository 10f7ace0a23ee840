// Stand-in for Minecraft's net.minecraft.network.chat.Style: immutable colour and formatting of a text component.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.LinkedHashSet;
import java.util.Set;

public final class Style {
    public static final Style f_131099_ = new Style(null, new LinkedHashSet<>());

    private final Integer color;
    private final Set<ChatFormatting> formats;

    private Style(Integer color, Set<ChatFormatting> formats) {
        this.color = color;
        this.formats = formats;
    }

    public Style m_178520_(int rgb) {
        return new Style(rgb, formats);
    }

    Style withFormat(ChatFormatting format) {
        Set<ChatFormatting> copy = new LinkedHashSet<>(formats);
        copy.add(format);
        return new Style(color, copy);
    }

    String colorName() {
        if (color != null) {
            return String.format("#%06X", color);
        }
        for (ChatFormatting format : formats) {
            String name = format.name().toLowerCase();
            if (!name.equals("bold") && !name.equals("italic") && !name.equals("underline")
                    && !name.equals("strikethrough") && !name.equals("obfuscated") && !name.equals("reset")) {
                return name;
            }
        }
        return null;
    }
}
