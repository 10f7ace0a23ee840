// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.DefaultAttributes: attribute supplier per entity type (filled by EntityAttributeCreationEvent).
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    private DefaultAttributes() {
    }

    public static synchronized AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) {
        return SUPPLIERS.get(type);
    }

    // Host: where the attribute creation event puts each type's supplier.
    public static synchronized void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
