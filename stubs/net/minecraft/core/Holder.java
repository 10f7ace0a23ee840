// Stand-in for Minecraft's net.minecraft.core.Holder: a registry entry (id + value) or a plain wrapped value.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    // value
    T m_203334_();

    // is(tag)
    boolean m_203656_(TagKey<T> tag);

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public boolean m_203656_(TagKey<T> tag) {
            return tag.contains(key.m_135782_());
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public boolean m_203656_(TagKey<T> tag) {
            return tag.containsValue(value);
        }
    }
}
