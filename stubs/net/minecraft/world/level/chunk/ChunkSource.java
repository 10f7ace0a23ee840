// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkSource: hands out the level's chunks (all loaded).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public class ChunkSource {
    private final Level level;

    public ChunkSource(Level level) {
        this.level = level;
    }

    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        return level.m_6325_(chunkX, chunkZ);
    }
}
