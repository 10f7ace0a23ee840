/*
 * Keeps a per-world archive of PNG snapshots, each stored under a random id and indexed by owner.
 * addMemory stores a copy of the image, appends its id to the owner's list, then trims that list
 * so an owner keeps at most ten entries by evicting the oldest unpinned ones. Queries read the
 * owner's ids, skip any without a stored memory, and order results by creation tick. Saving writes
 * only the flat set of memories, and loading rebuilds the owner index from each memory's owner
 * field.
 */
package com.example.alexhorror.photomemory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;

public final class PhotoMemoryStore extends SavedData {
    private static final String SAVE_DATA_NAME = "alexhorror_photo_memories";
    /**
     * Enforced only in trimArchive; pinned memories are never evicted, so an owner whose memories
     * are all pinned can hold more than ten.
     */
    private static final int MAX_ARCHIVE_PER_PLAYER = 10;

    private final Map<UUID, Memory> memories = new HashMap<>();
    /**
     * Secondary index from owner to memory ids; readers check each id against memories rather than
     * assuming the two maps agree.
     */
    private final Map<UUID, List<UUID>> memoriesByPlayer = new HashMap<>();

    public static PhotoMemoryStore get(ServerLevel level) {
        return level.m_8895_().m_164861_(PhotoMemoryStore::load, PhotoMemoryStore::new, SAVE_DATA_NAME);
    }

    /**
     * The byte array is cloned so later changes by the caller cannot alter the stored image.
     * Trimming runs after the insert, so adding an eleventh unpinned memory evicts the one with
     * the lowest tick, which may be the new one if its gameTime is oldest.
     */
    public Memory addMemory(UUID ownerId, long gameTime, byte[] pngBytes) {
        UUID memoryId = UUID.randomUUID();
        Memory memory = new Memory(memoryId, ownerId, gameTime, pngBytes.clone(), false);
        this.memories.put(memoryId, memory);
        this.memoriesByPlayer.computeIfAbsent(ownerId, ignored -> new ArrayList<>()).add(memoryId);
        this.trimArchive(ownerId);
        this.m_77762_();
        return memory;
    }

    @Nullable
    public Memory getMemory(UUID memoryId) {
        return this.memories.get(memoryId);
    }

    /**
     * Returns the newest `limit` memories in ascending tick order: ticks 100, 200, 300, 400, 500
     * with limit 2 give 400 then 500. The sort is stable, so equal ticks keep list order.
     */
    public List<Memory> memoriesFor(UUID ownerId, int limit) {
        List<UUID> ids = this.memoriesByPlayer.get(ownerId);
        if (ids == null || ids.isEmpty()) {
            return List.of();
        }

        List<Memory> result = new ArrayList<>();
        for (UUID id : ids) {
            Memory memory = this.memories.get(id);
            if (memory != null) {
                result.add(memory);
            }
        }
        result.sort(Comparator.comparingLong(Memory::createdTick));
        if (result.size() <= limit) {
            return result;
        }
        return new ArrayList<>(result.subList(result.size() - limit, result.size()));
    }

    @Nullable
    public Memory latestMemoryFor(UUID ownerId) {
        // With limit 1 the single result is the memory with the highest creation tick.
        List<Memory> memories = this.memoriesFor(ownerId, 1);
        return memories.isEmpty() ? null : memories.get(0);
    }

    /**
     * Counts only ids that still resolve in memories, so it can be lower than the index list's
     * size.
     */
    public int memoryCount(UUID ownerId) {
        List<UUID> ids = this.memoriesByPlayer.get(ownerId);
        if (ids == null) {
            return 0;
        }
        int count = 0;
        for (UUID id : ids) {
            if (this.memories.containsKey(id)) {
                count++;
            }
        }
        return count;
    }

    /**
     * There is no matching unpin here; once set, the flag exempts the memory from eviction.
     */
    public void pin(UUID memoryId) {
        Memory memory = this.memories.get(memoryId);
        if (memory != null && !memory.pinned) {
            memory.pinned = true;
            this.m_77762_();
        }
    }

    private void trimArchive(UUID ownerId) {
        List<UUID> ids = this.memoriesByPlayer.get(ownerId);
        if (ids == null) {
            return;
        }

        // Ids without a stored memory are dropped first so they don't count toward the cap.
        ids.removeIf(id -> !this.memories.containsKey(id));
        while (ids.size() > MAX_ARCHIVE_PER_PLAYER) {
            UUID removeId = this.oldestRemovable(ids);
            if (removeId == null) {
                break;
            }
            ids.remove(removeId);
            this.memories.remove(removeId);
        }
    }

    @Nullable
    private UUID oldestRemovable(List<UUID> ids) {
        UUID oldestUnpinned = null;
        long oldestUnpinnedTick = Long.MAX_VALUE;

        for (UUID id : ids) {
            Memory memory = this.memories.get(id);
            if (memory == null) {
                return id;
            }
            if (!memory.pinned && memory.createdTick < oldestUnpinnedTick) {
                oldestUnpinnedTick = memory.createdTick;
                oldestUnpinned = id;
            }
        }

        return oldestUnpinned;
    }

    @Override
    public @NotNull CompoundTag m_7176_(CompoundTag tag) {
        ListTag memoryTags = new ListTag();
        for (Memory memory : this.memories.values()) {
            memoryTags.add(memory.save());
        }
        tag.m_128365_("Memories", memoryTags);
        return tag;
    }

    private static PhotoMemoryStore load(CompoundTag tag) {
        PhotoMemoryStore store = new PhotoMemoryStore();
        ListTag memoryTags = tag.m_128437_("Memories", 10);
        for (int i = 0; i < memoryTags.size(); i++) {
            Memory memory = Memory.load(memoryTags.m_128728_(i));
            store.memories.put(memory.memoryId, memory);
            store.memoriesByPlayer.computeIfAbsent(memory.ownerId, ignored -> new ArrayList<>()).add(memory.memoryId);
        }
        // Map iteration gives no creation order, so each owner's ids are sorted by tick, with ids
        // lacking a memory placed last.
        for (UUID ownerId : new ArrayList<>(store.memoriesByPlayer.keySet())) {
            store.memoriesByPlayer.get(ownerId).sort(Comparator.comparingLong(id -> {
                Memory memory = store.memories.get(id);
                return memory == null ? Long.MAX_VALUE : memory.createdTick;
            }));
        }
        return store;
    }

    public static final class Memory {
        private final UUID memoryId;
        private final UUID ownerId;
        private final long createdTick;
        private final byte[] pngBytes;
        private boolean pinned;

        private Memory(UUID memoryId, UUID ownerId, long createdTick, byte[] pngBytes, boolean pinned) {
            this.memoryId = memoryId;
            this.ownerId = ownerId;
            this.createdTick = createdTick;
            this.pngBytes = pngBytes;
            this.pinned = pinned;
        }

        public UUID memoryId() {
            return this.memoryId;
        }

        public UUID ownerId() {
            return this.ownerId;
        }

        public long createdTick() {
            return this.createdTick;
        }

        /**
         * Returns a fresh copy each call, so callers cannot modify the archived image.
         */
        public byte[] pngBytes() {
            return this.pngBytes.clone();
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("MemoryId", this.memoryId);
            tag.m_128362_("OwnerId", this.ownerId);
            tag.m_128356_("CreatedTick", this.createdTick);
            tag.m_128382_("PngBytes", this.pngBytes);
            tag.m_128379_("Pinned", this.pinned);
            return tag;
        }

        private static Memory load(CompoundTag tag) {
            return new Memory(
                    tag.m_128342_("MemoryId"),
                    tag.m_128342_("OwnerId"),
                    tag.m_128454_("CreatedTick"),
                    tag.m_128463_("PngBytes"),
                    tag.m_128471_("Pinned")
            );
        }
    }
}
