// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: a level's SavedData by name, kept in memory and saved to <dir>/<name>.dat.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    @Nullable
    private final File dataFolder;

    // dataFolder null: memory only.
    public DimensionDataStorage(@Nullable File dataFolder) {
        this.dataFolder = dataFolder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData existing = cache.get(name);
        if (existing != null) {
            return (T) existing;
        }
        T data = null;
        File file = file(name);
        if (file != null && file.exists()) {
            try {
                CompoundTag root = NbtIo.m_128937_(file);
                data = load.apply(root.m_128469_("data"));
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        if (data == null) {
            data = create.get();
        }
        cache.put(name, data);
        return data;
    }

    public <T extends SavedData> T computeIfAbsent(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        return m_164861_(load, create, name);
    }

    // Saves every dirty entry (memory-only storage just keeps them).
    public void m_78151_() {
        if (dataFolder == null) return;
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            entry.getValue().m_77757_(file(entry.getKey()));
        }
    }

    @Nullable
    private File file(String name) {
        return dataFolder == null ? null : new File(dataFolder, name + ".dat");
    }
}
