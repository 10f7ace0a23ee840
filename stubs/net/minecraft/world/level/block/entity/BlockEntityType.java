// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntityType: the kind of a block entity, registered under its id.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import com.mojang.datafixers.types.Type;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<SignBlockEntity> SIGN = register("sign", new BlockEntityType<>());
    public static final BlockEntityType<SkullBlockEntity> SKULL = register("skull", new BlockEntityType<>());

    private BlockEntityType() {
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String id, BlockEntityType<T> type) {
        ForgeRegistries.BLOCK_ENTITY_TYPES.register(new ResourceLocation(id), type);
        return type;
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        // create
        T m_155267_(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private Builder() {
        }

        // of: the host makes block entities through the block (EntityBlock), so the factory is not kept
        public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory, Block... blocks) {
            return new Builder<>();
        }

        // build
        public BlockEntityType<T> m_58966_(@Nullable Type<?> dataType) {
            return new BlockEntityType<>();
        }
    }
}
