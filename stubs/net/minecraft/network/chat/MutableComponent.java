// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: text component whose style and siblings can change.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    private static final Map<String, String> VANILLA_TEXT = Map.of(
            "block.minecraft.bed.occupied", "This bed is occupied",
            "multiplayer.player.joined", "%s joined the game",
            "multiplayer.player.left", "%s left the game",
            "gui.done", "Done");

    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    String translationKey() {
        return key;
    }

    String literalText() {
        return text;
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    @Override
    public List<Component> m_7360_() {
        return siblings;
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    public MutableComponent m_6270_(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent m_130946_(String sibling) {
        return m_7220_(Component.m_237113_(sibling));
    }

    public MutableComponent m_130938_(UnaryOperator<Style> styler) {
        return m_6270_(styler.apply(style));
    }

    public MutableComponent m_130940_(ChatFormatting format) {
        return m_6270_(style.withFormat(format));
    }

    public MutableComponent m_130944_(ChatFormatting... formats) {
        for (ChatFormatting format : formats) {
            m_130940_(format);
        }
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(ownText());
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    private String ownText() {
        if (key == null) {
            return text;
        }
        String pattern = VANILLA_TEXT.get(key);
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof Component component ? component.getString() : String.valueOf(args[i]);
        }
        if (pattern == null) {
            return args.length == 0 ? key : key + List.of(shown);
        }
        return String.format(pattern, shown);
    }

    @Override
    public String toString() {
        return getString();
    }
}
