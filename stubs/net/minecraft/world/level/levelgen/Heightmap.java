// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: which blocks count for a height query.
package net.minecraft.world.level.levelgen;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE,
        OCEAN_FLOOR,
        MOTION_BLOCKING,
        MOTION_BLOCKING_NO_LEAVES;

        // Host rule: does this block stop the height scan for this heightmap type?
        public boolean counts(BlockState state) {
            if (state.m_60795_()) return false;
            return switch (this) {
                case WORLD_SURFACE -> true;
                case OCEAN_FLOOR -> state.m_280296_();
                case MOTION_BLOCKING -> state.m_280296_() || state.m_278721_();
                case MOTION_BLOCKING_NO_LEAVES -> (state.m_280296_() || state.m_278721_()) && !state.m_204336_(BlockTags.f_13035_);
            };
        }
    }
}
