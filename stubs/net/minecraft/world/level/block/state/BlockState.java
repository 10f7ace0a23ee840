// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: an immutable, interned block plus property values.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    // getBlock
    public Block m_60734_() {
        return block;
    }

    // is(block)
    public boolean m_60713_(Block other) {
        return block == other;
    }

    // is(tag)
    public boolean m_204336_(TagKey<Block> tag) {
        return tag.containsValue(block);
    }

    // isAir
    public boolean m_60795_() {
        return block.properties().isAir();
    }

    public boolean isAir() {
        return m_60795_();
    }

    // canBeReplaced
    public boolean m_247087_() {
        return block.properties().isReplaceable();
    }

    public boolean canBeReplaced() {
        return m_247087_();
    }

    // liquid
    public boolean m_278721_() {
        return block instanceof LiquidBlock;
    }

    public boolean liquid() {
        return m_278721_();
    }

    // getFluidState
    public FluidState m_60819_() {
        return block.m_5888_(this);
    }

    public FluidState getFluidState() {
        return m_60819_();
    }

    // hasBlockEntity
    public boolean m_155947_() {
        return block instanceof EntityBlock;
    }

    // getShape
    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) {
        return block.m_5940_(this, level, pos, CollisionContext.m_82749_());
    }

    // getCollisionShape
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return block.m_5939_(this, level, pos, CollisionContext.m_82749_());
    }

    // getVisualShape
    public VoxelShape m_60771_(BlockGetter level, BlockPos pos) {
        return block.m_5909_(this, level, pos, CollisionContext.m_82749_());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return m_60812_(level, pos);
    }

    // isSolid: a collision shape large enough to stand for a whole block
    public boolean m_280296_() {
        VoxelShape shape = m_60812_(null, BlockPos.f_121853_);
        if (shape.m_83281_()) {
            return false;
        }
        double sx = shape.max(Direction.Axis.X) - shape.min(Direction.Axis.X);
        double sy = shape.max(Direction.Axis.Y) - shape.min(Direction.Axis.Y);
        double sz = shape.max(Direction.Axis.Z) - shape.min(Direction.Axis.Z);
        return (sx + sy + sz) / 3.0 >= 0.7291666666666666 || sy >= 1.0;
    }

    // canOcclude
    public boolean m_60815_() {
        return block.properties().canOcclude();
    }

    // isSolidRender: an opaque full cube
    public boolean m_60804_(BlockGetter level, BlockPos pos) {
        return m_60815_() && m_60808_(level, pos).isFullBlock();
    }

    // propagatesSkylightDown: light passes straight through (no occluding shape, no fluid)
    public boolean m_60631_(BlockGetter level, BlockPos pos) {
        return !m_60815_() && m_60819_().m_76178_();
    }

    // getDestroySpeed: the block's hardness, -1 for unbreakable
    public float m_60800_(BlockGetter level, BlockPos pos) {
        return block.properties().destroyTime();
    }

    // getDestroyProgress: the share of the block broken per tick of mining
    public float m_60625_(Player player, BlockGetter level, BlockPos pos) {
        float hardness = m_60800_(level, pos);
        if (hardness < 0.0F) {
            return 0.0F;
        }
        return hardness == 0.0F ? 1.0F : 1.0F / hardness / 30.0F;
    }

    // isFaceSturdy
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        return m_60812_(level, pos).coversFace(face);
    }

    // canSurvive
    public boolean m_60710_(LevelReader level, BlockPos pos) {
        return block.m_7898_(this, level, pos);
    }

    // getSoundType (Forge)
    public SoundType getSoundType(LevelReader level, BlockPos pos, Entity entity) {
        return block.properties().soundType();
    }

    // hasProperty
    public boolean m_61138_(Property<?> property) {
        return values.containsKey(property);
    }

    // getProperties
    public Collection<Property<?>> m_61147_() {
        return values.keySet();
    }

    // getValue
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        }
        @SuppressWarnings("unchecked")
        T typed = (T) value;
        return typed;
    }

    // setValue
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        if (!property.m_6908_().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        }
        if (values.get(property).equals(value)) {
            return this;
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.m_49965_().state(changed);
    }

    @Override
    public String toString() {
        String id = String.valueOf(BuiltInRegistries.BLOCK.m_7981_(block));
        if (values.isEmpty()) {
            return id;
        }
        return id + values.entrySet().stream()
                .map(e -> e.getKey().m_61708_() + "=" + name(e.getKey(), e.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.m_6940_((T) value);
    }
}
