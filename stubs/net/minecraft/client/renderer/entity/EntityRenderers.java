// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderers: the registered renderer provider per entity type.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new HashMap<>();
    private static final Map<EntityType<?>, EntityRenderer<?>> RENDERERS = new HashMap<>();
    private static final EntityRendererProvider.Context CONTEXT = new EntityRendererProvider.Context();

    private EntityRenderers() {
    }

    public static <T extends Entity> void m_174036_(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
        RENDERERS.remove(type);
    }

    // Host hook: the renderer for an entity's type, created on first use; null when none is registered.
    @SuppressWarnings("unchecked")
    public static <T extends Entity> EntityRenderer<T> hostRendererFor(T entity) {
        EntityRendererProvider<?> provider = PROVIDERS.get(entity.m_6095_());
        if (provider == null) {
            return null;
        }
        return (EntityRenderer<T>) RENDERERS.computeIfAbsent(entity.m_6095_(), type -> provider.m_174009_(CONTEXT));
    }
}
