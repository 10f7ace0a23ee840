// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: a chunk column holding its structure starts.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class LevelChunk {
    private final ChunkPos pos;
    private final Map<Structure, StructureStart> starts = new LinkedHashMap<>();

    public LevelChunk(ChunkPos pos) {
        this.pos = pos;
    }

    public Map<Structure, StructureStart> m_6633_() {
        return starts;
    }

    @Override
    public String toString() {
        return "LevelChunk" + pos;
    }

    // Host hook: place a structure start in this chunk (the launcher's world has no generator).
    public void hostPutStructureStart(Structure structure, StructureStart start) {
        starts.put(structure, start);
    }
}
