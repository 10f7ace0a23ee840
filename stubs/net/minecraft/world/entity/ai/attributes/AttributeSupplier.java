// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeSupplier: base attribute values of an entity kind.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

public class AttributeSupplier {
    private final Map<Attribute, Double> values;

    private AttributeSupplier(Map<Attribute, Double> values) {
        this.values = Map.copyOf(values);
    }

    // Host: the base values, copied into each living entity.
    public Map<Attribute, Double> hostValues() {
        return values;
    }

    public static Builder m_22244_() {
        return new Builder();
    }

    public static class Builder {
        private final Map<Attribute, Double> values = new HashMap<>();

        public Builder m_22266_(Attribute attribute) {
            return m_22268_(attribute, attribute.m_22082_());
        }

        public Builder m_22268_(Attribute attribute, double value) {
            // Clamped when set here; Minecraft clamps only the computed value.
            values.put(attribute, attribute.m_6740_(value));
            return this;
        }

        public AttributeSupplier m_22265_() {
            return new AttributeSupplier(values);
        }
    }
}
