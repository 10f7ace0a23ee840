// Stand-in for Minecraft's net.minecraft.network.chat.Component: literal/translatable chat text with style and siblings.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

public interface Component {
    String getString();

    Style m_7383_();

    List<Component> m_7360_();

    MutableComponent m_6881_();

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent literal(String text) {
        return m_237113_(text);
    }

    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent m_237119_() {
        return m_237113_("");
    }

    class Serializer {
        private Serializer() {
        }

        public static String m_130703_(Component component) {
            return toJson(component).toString();
        }

        private static JsonObject toJson(Component component) {
            JsonObject json = new JsonObject();
            if (component instanceof MutableComponent mutable && mutable.translationKey() != null) {
                json.addProperty("translate", mutable.translationKey());
            } else if (component instanceof MutableComponent mutable) {
                json.addProperty("text", mutable.literalText());
            } else {
                json.addProperty("text", component.getString());
            }
            Style style = component.m_7383_();
            if (style.colorName() != null) {
                json.addProperty("color", style.colorName());
            }
            if (!component.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : component.m_7360_()) {
                    extra.add(toJson(sibling));
                }
                json.add("extra", extra);
            }
            return json;
        }
    }
}
