// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderers: the registered renderer provider per block entity type.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockEntityRenderers {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> PROVIDERS = new HashMap<>();
    private static final Map<BlockEntityType<?>, BlockEntityRenderer<?>> RENDERERS = new HashMap<>();
    private static final BlockEntityRendererProvider.Context CONTEXT = new BlockEntityRendererProvider.Context();

    private BlockEntityRenderers() {
    }

    public static <T extends BlockEntity> void m_173590_(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
        RENDERERS.remove(type);
    }

    // Host hook: the renderer for a block entity's type, created on first use; null when none is registered.
    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> BlockEntityRenderer<T> hostRendererFor(T blockEntity) {
        BlockEntityRendererProvider<?> provider = PROVIDERS.get(blockEntity.m_58903_());
        if (provider == null) {
            return null;
        }
        return (BlockEntityRenderer<T>) RENDERERS.computeIfAbsent(blockEntity.m_58903_(), type -> provider.m_173570_(CONTEXT));
    }
}
