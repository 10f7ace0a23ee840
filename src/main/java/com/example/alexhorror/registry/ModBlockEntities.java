/*
 * Queues the mod's only block entity type, the photo frame one, in a deferred register under the
 * alexhorror namespace, bound to the photo frame block.
 */
package com.example.alexhorror.registry;

import com.example.alexhorror.photomemory.PhotoFrameBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "alexhorror");

    /**
     * The supplier reads ModBlocks.PHOTO_FRAME, so it can only run once the block registry already
     * holds that block. This entity type is valid on that one block alone.
     */
    public static final RegistryObject<BlockEntityType<PhotoFrameBlockEntity>> PHOTO_FRAME = BLOCK_ENTITIES.register("photo_frame",
            () -> BlockEntityType.Builder.m_155273_(PhotoFrameBlockEntity::new, ModBlocks.PHOTO_FRAME.get()).m_58966_(null));

    private ModBlockEntities() {
    }
}
