/*
 * Pairs each wooden log type with a texture name and its block, and maps between variants, numeric
 * ids and block states.
 */
package com.example.alexhorror.entity;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public enum LogVariant {
    OAK("oak_log_player", Blocks.f_49999_),
    BIRCH("birch_log_player", Blocks.f_50001_),
    SPRUCE("spruce_log_player", Blocks.f_50000_),
    JUNGLE("jungle_log_player", Blocks.f_50002_),
    DARK_OAK("darkoak_log_player", Blocks.f_50004_),
    ACACIA("acacia_log_player", Blocks.f_50003_),
    CHERRY("cherry_log_player", Blocks.f_271170_);

    private final String textureName;
    private final Block block;

    LogVariant(String textureName, Block block) {
        this.textureName = textureName;
        this.block = block;
    }

    public String textureName() {
        return textureName;
    }

    public Block block() {
        return block;
    }

    public boolean matches(BlockState state) {
        return state != null && state.m_60713_(block);
    }

    /**
     * Ids are ordinal positions, so reordering the constants changes what a stored id means; any
     * out-of-range id such as -1 or 7 falls back to OAK.
     */
    public static LogVariant byId(int id) {
        LogVariant[] values = values();
        if (id >= 0 && id < values.length) {
            return values[id];
        }
        return OAK;
    }

    /**
     * Returns the first variant whose block the state is, or null for a null state or any block
     * not listed.
     */
    public static LogVariant fromBlockState(BlockState state) {
        for (LogVariant variant : values()) {
            if (variant.matches(state)) {
                return variant;
            }
        }
        return null;
    }
}
