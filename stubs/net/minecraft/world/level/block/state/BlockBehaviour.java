// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: block settings and the overridable per-state hooks.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() {
        return properties;
    }

    // updateShape
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
                              BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    // canSurvive
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    // getShape
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.isAir ? Shapes.empty() : Shapes.block();
    }

    // getCollisionShape
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.hasCollision ? m_5940_(state, level, pos, context) : Shapes.empty();
    }

    // getVisualShape: what blocks sight (a VISUAL ray); the collision shape unless a block lets light and sight through
    public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return m_5939_(state, level, pos, context);
    }

    // getRenderShape
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    // getFluidState
    public FluidState m_5888_(BlockState state) {
        return Fluids.f_76191_.m_76145_();
    }

    // Host: a player right-clicks the block (Minecraft's use); most blocks do nothing.
    public void hostUse(BlockState state, Level level, BlockPos pos, Player player) {
    }

    public static class Properties {
        private float destroyTime;
        private float explosionResistance;
        private SoundType soundType = SoundType.STONE;
        private boolean canOcclude = true;
        private boolean hasCollision = true;
        private boolean isAir;
        private boolean replaceable;

        // of
        public static Properties m_284310_() {
            return new Properties();
        }

        // strength
        public Properties m_60978_(float strength) {
            this.destroyTime = strength;
            this.explosionResistance = strength;
            return this;
        }

        // sound
        public Properties m_60918_(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        // noOcclusion
        public Properties m_60955_() {
            this.canOcclude = false;
            return this;
        }

        public Properties noCollision() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public float destroyTime() {
            return destroyTime;
        }

        public float explosionResistance() {
            return explosionResistance;
        }

        public SoundType soundType() {
            return soundType;
        }

        public boolean canOcclude() {
            return canOcclude;
        }

        public boolean isAir() {
            return isAir;
        }

        public boolean isReplaceable() {
            return replaceable;
        }
    }
}
