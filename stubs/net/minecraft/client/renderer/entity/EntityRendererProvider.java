// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRendererProvider: makes an entity renderer from the shared renderer context.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> m_174009_(Context context);

    class Context {
        private final EntityModelSet modelSet = new EntityModelSet();
        private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
        private final ModelManager modelManager = new ModelManager();

        public ModelPart m_174023_(ModelLayerLocation layer) {
            return this.modelSet.m_171103_(layer);
        }

        public ItemInHandRenderer m_234598_() {
            return this.itemInHandRenderer;
        }

        public ModelManager m_266367_() {
            return this.modelManager;
        }
    }
}
