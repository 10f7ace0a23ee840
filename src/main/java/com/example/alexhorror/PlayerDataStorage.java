/*
 * Persists, per world, a record for each player seen: name, skin model flag, last-seen time, skin
 * texture strings, a snapshot of six equipment slots, and a list of bed positions paired with a
 * day value. Records live in a UUID-keyed map inside a SavedData instance obtained through get;
 * load rebuilds the map from NBT and m_7176_ writes it back. trackPlayer creates or replaces a
 * record, carrying over sleep history and any slot or texture not supplied.
 * updateEquipmentSnapshot, updateLastSeen and recordSleep only act on players already tracked, and
 * each change marks the data dirty so the level saves it. PlayerData's constructor and
 * alignSleepDayList pad or trim the day list so each bed position has a matching day entry.
 */
package com.example.alexhorror;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;

public class PlayerDataStorage extends SavedData {
    /**
     * Key under which the level's saved-data storage files these records, so saved data written
     * under one key is not found under another.
     */
    private static final String DATA_NAME = "alexhorror_player_tracking";
    /**
     * Sentinel for a bed whose day is unknown; recordSleep treats any negative day as "keep the
     * previously stored value".
     */
    private static final long UNKNOWN_SLEEP_DAY = -1L;
    /**
     * Horizontal distance in blocks under which a new bed counts as the same sleep spot as a
     * stored one.
     */
    private static final double SLEEP_DEDUP_RADIUS = 20.0;
    /**
     * One record per player UUID; trackPlayer and updateEquipmentSnapshot replace records whole,
     * while lastSeen and the sleep lists are mutated in place.
     */
    private final Map<UUID, PlayerData> trackedPlayers = new HashMap<>();

    /**
     * Fetches the instance stored under DATA_NAME from the level's data storage, using load when
     * saved data exists and the no-argument constructor otherwise.
     */
    public static PlayerDataStorage get(ServerLevel level) {
        return level.m_8895_().m_164861_(PlayerDataStorage::load, PlayerDataStorage::new, DATA_NAME);
    }

    /**
     * Rebuilds the map from the Players list of compound entries (NBT type 10). Missing texture
     * keys become null and missing item keys become empty stacks, mirroring what m_7176_ leaves
     * out. A later entry with the same UUID overwrites an earlier one.
     */
    public static PlayerDataStorage load(CompoundTag tag) {
        PlayerDataStorage storage = new PlayerDataStorage();
        ListTag playerList = tag.m_128437_("Players", 10);

        for (int i = 0; i < playerList.size(); i++) {
            CompoundTag playerTag = playerList.m_128728_(i);
            UUID uuid = playerTag.m_128342_("UUID");
            String name = playerTag.m_128461_("Name");
            boolean isSlim = playerTag.m_128471_("IsSlim");
            long lastSeen = playerTag.m_128454_("LastSeen");
            String skinTextureValue = playerTag.m_128441_("SkinTextureValue") ? playerTag.m_128461_("SkinTextureValue") : null;
            String skinTextureSignature = playerTag.m_128441_("SkinTextureSignature") ? playerTag.m_128461_("SkinTextureSignature") : null;
            ItemStack mainHand = loadItem(playerTag, "MainHand");
            ItemStack offHand = loadItem(playerTag, "OffHand");
            ItemStack head = loadItem(playerTag, "Head");
            ItemStack chest = loadItem(playerTag, "Chest");
            ItemStack legs = loadItem(playerTag, "Legs");
            ItemStack feet = loadItem(playerTag, "Feet");


            List<BlockPos> sleepLocations = new ArrayList<>();
            // Sleep data is read only when stored as a list; element type 4 requests long entries,
            // each a packed BlockPos.
            if (playerTag.m_128425_("SleepLocations", 9)) {
                ListTag sleepList = playerTag.m_128437_("SleepLocations", 4);
                for (int j = 0; j < sleepList.size(); j++) {
                    LongTag longTag = (LongTag) sleepList.get(j);
                    sleepLocations.add(BlockPos.m_122022_(longTag.m_7046_()));
                }
            }
            // Days are loaded as stored; the PlayerData constructor then pads or trims them
            // against the location count.
            List<Long> sleepLocationLastDay = new ArrayList<>();
            if (playerTag.m_128425_("SleepLocationLastDay", 9)) {
                ListTag sleepDayList = playerTag.m_128437_("SleepLocationLastDay", 4);
                for (int j = 0; j < sleepDayList.size(); j++) {
                    LongTag longTag = (LongTag) sleepDayList.get(j);
                    sleepLocationLastDay.add(longTag.m_7046_());
                }
            }

            PlayerData data = new PlayerData(
                    uuid,
                    name,
                    isSlim,
                    lastSeen,
                    skinTextureValue,
                    skinTextureSignature,
                    sleepLocations,
                    sleepLocationLastDay,
                    mainHand,
                    offHand,
                    head,
                    chest,
                    legs,
                    feet
            );
            storage.trackedPlayers.put(uuid, data);
        }

        return storage;
    }

    /**
     * Serialises each record into the Players list. Empty texture strings and empty item stacks
     * are left out rather than written, and both sleep lists are written only when at least one
     * bed is known.
     */
    @Override
    public @NotNull CompoundTag m_7176_(CompoundTag tag) {
        ListTag playerList = new ListTag();

        for (PlayerData data : trackedPlayers.values()) {
            CompoundTag playerTag = new CompoundTag();
            playerTag.m_128362_("UUID", data.uuid);
            playerTag.m_128359_("Name", data.name);
            playerTag.m_128379_("IsSlim", data.isSlim);
            playerTag.m_128356_("LastSeen", data.lastSeen);
            if (data.skinTextureValue != null && !data.skinTextureValue.isEmpty()) {
                playerTag.m_128359_("SkinTextureValue", data.skinTextureValue);
            }
            if (data.skinTextureSignature != null && !data.skinTextureSignature.isEmpty()) {
                playerTag.m_128359_("SkinTextureSignature", data.skinTextureSignature);
            }
            saveItem(playerTag, "MainHand", data.mainHand);
            saveItem(playerTag, "OffHand", data.offHand);
            saveItem(playerTag, "Head", data.head);
            saveItem(playerTag, "Chest", data.chest);
            saveItem(playerTag, "Legs", data.legs);
            saveItem(playerTag, "Feet", data.feet);

            if (!data.sleepLocations.isEmpty()) {
                ListTag sleepList = new ListTag();
                ListTag sleepDayList = new ListTag();
                for (BlockPos pos : data.sleepLocations) {
                    sleepList.add(LongTag.m_128882_(pos.m_121878_()));
                }
                // The day list is written with exactly one entry per location, padding with
                // UNKNOWN_SLEEP_DAY when it is shorter, so load can pair entries by index. For
                // example, 3 locations with days [12] save as [12, -1, -1].
                for (int i = 0; i < data.sleepLocations.size(); i++) {
                    long day = i < data.sleepLocationLastDay.size() ? data.sleepLocationLastDay.get(i) : UNKNOWN_SLEEP_DAY;
                    sleepDayList.add(LongTag.m_128882_(day));
                }
                playerTag.m_128365_("SleepLocations", sleepList);
                playerTag.m_128365_("SleepLocationLastDay", sleepDayList);
            }

            playerList.add(playerTag);
        }

        tag.m_128365_("Players", playerList);
        return tag;
    }

    /**
     * Registers or refreshes a player without supplying skin or equipment; stored textures and
     * items are kept because null here means "not supplied".
     */
    public void trackPlayer(UUID uuid, String name, boolean isSlim) {
        trackPlayer(uuid, name, isSlim, null, null);
    }

    public void trackPlayer(
            UUID uuid,
            String name,
            boolean isSlim,
            String skinTextureValue,
            String skinTextureSignature
    ) {
        trackPlayer(uuid, name, isSlim, skinTextureValue, skinTextureSignature, null, null, null, null, null, null);
    }

    /**
     * Replaces the record for uuid with a new one stamped with the current time. Name and isSlim
     * always come from the arguments and sleep history is carried over. For each slot or texture,
     * a null argument keeps the stored value; an explicitly empty ItemStack clears the slot,
     * whereas an empty string keeps the stored texture.
     */
    public void trackPlayer(
            UUID uuid,
            String name,
            boolean isSlim,
            String skinTextureValue,
            String skinTextureSignature,
            ItemStack mainHand,
            ItemStack offHand,
            ItemStack head,
            ItemStack chest,
            ItemStack legs,
            ItemStack feet
    ) {
        PlayerData existing = trackedPlayers.get(uuid);
        // The old lists are handed on, and the constructor copies them, so the new record owns its
        // own lists.
        List<BlockPos> existingSleep = existing != null ? existing.sleepLocations : new ArrayList<>();
        List<Long> existingSleepDays = existing != null ? existing.sleepLocationLastDay : new ArrayList<>();
        // With no existing record the fallback is the empty stack, so slots that are not supplied
        // start empty.
        ItemStack mergedMain = chooseSnapshot(mainHand, existing != null ? existing.mainHand : ItemStack.f_41583_);
        ItemStack mergedOff = chooseSnapshot(offHand, existing != null ? existing.offHand : ItemStack.f_41583_);
        ItemStack mergedHead = chooseSnapshot(head, existing != null ? existing.head : ItemStack.f_41583_);
        ItemStack mergedChest = chooseSnapshot(chest, existing != null ? existing.chest : ItemStack.f_41583_);
        ItemStack mergedLegs = chooseSnapshot(legs, existing != null ? existing.legs : ItemStack.f_41583_);
        ItemStack mergedFeet = chooseSnapshot(feet, existing != null ? existing.feet : ItemStack.f_41583_);
        String mergedSkinTextureValue = chooseText(skinTextureValue, existing != null ? existing.skinTextureValue : null);
        String mergedSkinTextureSignature = chooseText(skinTextureSignature, existing != null ? existing.skinTextureSignature : null);

        PlayerData data = new PlayerData(uuid, name, isSlim, System.currentTimeMillis(), mergedSkinTextureValue, mergedSkinTextureSignature, existingSleep, existingSleepDays,
                mergedMain, mergedOff, mergedHead, mergedChest, mergedLegs, mergedFeet);
        trackedPlayers.put(uuid, data);
        // Marks the data dirty so the new record is written on the next save.
        m_77762_();
    }

    public boolean isTracked(UUID uuid) {
        return trackedPlayers.containsKey(uuid);
    }

    /**
     * Reads the six equipment slots from the live player; returns false for a null player or one
     * that is not tracked.
     */
    public boolean updateEquipmentSnapshot(Player player) {
        if (player == null) return false;
        return updateEquipmentSnapshot(
                player.m_20148_(),
                player.m_6844_(EquipmentSlot.MAINHAND),
                player.m_6844_(EquipmentSlot.OFFHAND),
                player.m_6844_(EquipmentSlot.HEAD),
                player.m_6844_(EquipmentSlot.CHEST),
                player.m_6844_(EquipmentSlot.LEGS),
                player.m_6844_(EquipmentSlot.FEET)
        );
    }

    /**
     * Stores copies of the given stacks only when at least one slot differs from the stored
     * snapshot, and returns whether the record was replaced. Null and empty stacks are both
     * normalised to the empty stack first, so null versus empty never counts as a change. Name,
     * skin, lastSeen and sleep data carry over unchanged.
     */
    public boolean updateEquipmentSnapshot(
            UUID uuid,
            ItemStack mainHand,
            ItemStack offHand,
            ItemStack head,
            ItemStack chest,
            ItemStack legs,
            ItemStack feet
    ) {
        PlayerData existing = trackedPlayers.get(uuid);
        if (existing == null) return false;

        ItemStack nextMain = safeCopy(mainHand);
        ItemStack nextOff = safeCopy(offHand);
        ItemStack nextHead = safeCopy(head);
        ItemStack nextChest = safeCopy(chest);
        ItemStack nextLegs = safeCopy(legs);
        ItemStack nextFeet = safeCopy(feet);

        // Any single differing slot is enough to rewrite all six.
        boolean changed = !ItemStack.m_41728_(existing.mainHand, nextMain)
                || !ItemStack.m_41728_(existing.offHand, nextOff)
                || !ItemStack.m_41728_(existing.head, nextHead)
                || !ItemStack.m_41728_(existing.chest, nextChest)
                || !ItemStack.m_41728_(existing.legs, nextLegs)
                || !ItemStack.m_41728_(existing.feet, nextFeet);
        // Returning early avoids marking the data dirty, so repeated calls with the same gear
        // cause no save.
        if (!changed) return false;

        PlayerData updated = new PlayerData(
                existing.uuid,
                existing.name,
                existing.isSlim,
                existing.lastSeen,
                existing.skinTextureValue,
                existing.skinTextureSignature,
                existing.sleepLocations,
                existing.sleepLocationLastDay,
                nextMain,
                nextOff,
                nextHead,
                nextChest,
                nextLegs,
                nextFeet
        );
        trackedPlayers.put(uuid, updated);
        m_77762_();
        return true;
    }

    /**
     * Mutates lastSeen in place on the existing record; untracked UUIDs are ignored without
     * marking the data dirty.
     */
    public void updateLastSeen(UUID uuid) {
        PlayerData data = trackedPlayers.get(uuid);
        if (data != null) {
            data.lastSeen = System.currentTimeMillis();
            m_77762_();
        }
    }

    /**
     * Records a bed without a known day, so a matching existing spot keeps its stored day.
     */
    public void recordSleep(UUID uuid, BlockPos bedPos) {
        recordSleep(uuid, bedPos, UNKNOWN_SLEEP_DAY);
    }

    /**
     * Merges bedPos into the player's sleep spots. The list is scanned in order, and the first
     * stored position within SLEEP_DEDUP_RADIUS horizontally is overwritten by the new one;
     * otherwise the position is appended along with sleepDay. Untracked players are ignored.
     */
    public void recordSleep(UUID uuid, BlockPos bedPos, long sleepDay) {
        PlayerData data = trackedPlayers.get(uuid);
        if (data == null) return;

        // Stores an immutable copy so later changes to a mutable BlockPos argument cannot alter
        // the saved spot.
        BlockPos immutable = bedPos.m_7949_();
        // Aligns the day list first so that index i used below exists in both lists.
        alignSleepDayList(data);

        for (int i = 0; i < data.sleepLocations.size(); i++) {
            BlockPos existing = data.sleepLocations.get(i);
            // Only x and z count and height is ignored. For example, stored (100,64,100) and new
            // (110,70,115) give dx=-10 and dz=-15; sqrt(325) is about 18.0, which is under 20, so
            // the stored spot is replaced.
            int dx = existing.m_123341_() - immutable.m_123341_();
            int dz = existing.m_123343_() - immutable.m_123343_();
            if (Math.sqrt(dx * dx + dz * dz) < SLEEP_DEDUP_RADIUS) {
                data.sleepLocations.set(i, immutable);
                long previousDay = data.sleepLocationLastDay.get(i);
                // A negative sleepDay keeps the previously stored day instead of overwriting it
                // with the sentinel.
                long nextDay = sleepDay >= 0L ? sleepDay : previousDay;
                data.sleepLocationLastDay.set(i, nextDay);
                m_77762_();
                return;
            }
        }

        // The day is appended as given, so a new spot recorded without a day stores -1.
        data.sleepLocations.add(immutable);
        data.sleepLocationLastDay.add(sleepDay);
        m_77762_();
    }

    /**
     * Pads with UNKNOWN_SLEEP_DAY, or drops trailing entries, until the day list is the same size
     * as the location list.
     */
    private static void alignSleepDayList(PlayerData data) {
        while (data.sleepLocationLastDay.size() < data.sleepLocations.size()) {
            data.sleepLocationLastDay.add(UNKNOWN_SLEEP_DAY);
        }
        while (data.sleepLocationLastDay.size() > data.sleepLocations.size()) {
            data.sleepLocationLastDay.remove(data.sleepLocationLastDay.size() - 1);
        }
    }

    /**
     * Returns a fresh list, so adding to or removing from it leaves the map untouched; the
     * PlayerData objects themselves are shared.
     */
    public List<PlayerData> getAllPlayers() {
        return new ArrayList<>(trackedPlayers.values());
    }

    /**
     * Keeps tracked records whose UUID is not among the players in the server's player list; level
     * is used only to reach the server. The result of Stream.toList is unmodifiable.
     */
    public List<PlayerData> getOfflinePlayers(ServerLevel level) {
        Set<UUID> onlineUUIDs = new HashSet<>();
        level.m_7654_().m_6846_().m_11314_().forEach(p -> onlineUUIDs.add(p.m_20148_()));

        return trackedPlayers.values().stream()
                .filter(d -> !onlineUUIDs.contains(d.uuid))
                .toList();
    }

    /**
     * Counterpart of getOfflinePlayers with the filter inverted; the result is likewise
     * unmodifiable.
     */
    public List<PlayerData> getOnlinePlayers(ServerLevel level) {
        Set<UUID> onlineUUIDs = new HashSet<>();
        level.m_7654_().m_6846_().m_11314_().forEach(p -> onlineUUIDs.add(p.m_20148_()));

        return trackedPlayers.values().stream()
                .filter(d -> onlineUUIDs.contains(d.uuid))
                .toList();
    }

    /**
     * Snapshot of one player in which every field is final except lastSeen, and the storage
     * updates lastSeen and the contents of the two sleep lists in place.
     */
    public static class PlayerData {
        public final UUID uuid;
        public final String name;
        public final boolean isSlim;
        public final String skinTextureValue;
        public final String skinTextureSignature;
        public final ItemStack mainHand;
        public final ItemStack offHand;
        public final ItemStack head;
        public final ItemStack chest;
        public final ItemStack legs;
        public final ItemStack feet;
        /**
         * Milliseconds from System.currentTimeMillis.
         */
        public long lastSeen;
        public final List<BlockPos> sleepLocations;
        /**
         * Parallel to sleepLocations: entry i is the day value last recorded for spot i, or -1
         * when unknown.
         */
        public final List<Long> sleepLocationLastDay;

        /**
         * Builds a record from the live player's identity and skin with empty equipment and no
         * sleep history; it does not read stored data.
         */
        public static PlayerData fromPlayerIdentity(Player player) {
            return new PlayerData(
                    player.m_20148_(),
                    player.m_7755_().getString(),
                    PlayerSkinProfile.isSlimModel(player.m_36316_()),
                    System.currentTimeMillis(),
                    PlayerSkinProfile.getTexturesValue(player.m_36316_()),
                    PlayerSkinProfile.getTexturesSignature(player.m_36316_())
            );
        }

        /**
         * Like fromPlayerIdentity, but also captures the six equipment slots, which the
         * constructor copies.
         */
        public static PlayerData fromPlayerSnapshot(Player player) {
            return new PlayerData(
                    player.m_20148_(),
                    player.m_7755_().getString(),
                    PlayerSkinProfile.isSlimModel(player.m_36316_()),
                    System.currentTimeMillis(),
                    PlayerSkinProfile.getTexturesValue(player.m_36316_()),
                    PlayerSkinProfile.getTexturesSignature(player.m_36316_()),
                    player.m_6844_(EquipmentSlot.MAINHAND),
                    player.m_6844_(EquipmentSlot.OFFHAND),
                    player.m_6844_(EquipmentSlot.HEAD),
                    player.m_6844_(EquipmentSlot.CHEST),
                    player.m_6844_(EquipmentSlot.LEGS),
                    player.m_6844_(EquipmentSlot.FEET)
            );
        }

        /**
         * Each shorter constructor delegates to the full one, filling missing items with the empty
         * stack and missing lists with empty ones.
         */
        public PlayerData(UUID uuid, String name, boolean isSlim, long lastSeen) {
            this(uuid, name, isSlim, lastSeen, null, null, new ArrayList<>(), ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_);
        }

        public PlayerData(UUID uuid, String name, boolean isSlim, long lastSeen, String skinTextureValue, String skinTextureSignature) {
            this(uuid, name, isSlim, lastSeen, skinTextureValue, skinTextureSignature, new ArrayList<>(), ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_);
        }

        public PlayerData(UUID uuid, String name, boolean isSlim, long lastSeen, String skinTextureValue, String skinTextureSignature, List<BlockPos> sleepLocations) {
            this(uuid, name, isSlim, lastSeen, skinTextureValue, skinTextureSignature, sleepLocations, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_);
        }

        public PlayerData(UUID uuid, String name, boolean isSlim, long lastSeen, String skinTextureValue, String skinTextureSignature, List<BlockPos> sleepLocations, List<Long> sleepLocationLastDay) {
            this(uuid, name, isSlim, lastSeen, skinTextureValue, skinTextureSignature, sleepLocations, sleepLocationLastDay, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_);
        }

        public PlayerData(UUID uuid, String name, boolean isSlim, long lastSeen, String skinTextureValue, String skinTextureSignature, ItemStack mainHand, ItemStack offHand, ItemStack head, ItemStack chest, ItemStack legs, ItemStack feet) {
            this(uuid, name, isSlim, lastSeen, skinTextureValue, skinTextureSignature, new ArrayList<>(), mainHand, offHand, head, chest, legs, feet);
        }

        public PlayerData(UUID uuid, String name, boolean isSlim, long lastSeen, String skinTextureValue, String skinTextureSignature, List<BlockPos> sleepLocations, ItemStack mainHand, ItemStack offHand, ItemStack head, ItemStack chest, ItemStack legs, ItemStack feet) {
            this(uuid, name, isSlim, lastSeen, skinTextureValue, skinTextureSignature, sleepLocations, new ArrayList<>(), mainHand, offHand, head, chest, legs, feet);
        }

        /**
         * Copies the location list and each item stack so the record shares neither with the
         * caller; null lists become empty lists and null stacks become the empty stack.
         */
        public PlayerData(UUID uuid, String name, boolean isSlim, long lastSeen, String skinTextureValue, String skinTextureSignature, List<BlockPos> sleepLocations, List<Long> sleepLocationLastDay, ItemStack mainHand, ItemStack offHand, ItemStack head, ItemStack chest, ItemStack legs, ItemStack feet) {
            this.uuid = uuid;
            this.name = name;
            this.isSlim = isSlim;
            this.lastSeen = lastSeen;
            this.skinTextureValue = skinTextureValue;
            this.skinTextureSignature = skinTextureSignature;
            this.sleepLocations = sleepLocations != null ? new ArrayList<>(sleepLocations) : new ArrayList<>();
            // Must run after the copy above so the day list is sized against this record's own
            // locations.
            this.sleepLocationLastDay = normalizeSleepDays(this.sleepLocations, sleepLocationLastDay);
            this.mainHand = safeCopy(mainHand);
            this.offHand = safeCopy(offHand);
            this.head = safeCopy(head);
            this.chest = safeCopy(chest);
            this.legs = safeCopy(legs);
            this.feet = safeCopy(feet);
        }

        /**
         * Builds a day list sized to the locations: null days become UNKNOWN_SLEEP_DAY, copying
         * stops once the count is reached, and any shortfall is padded. For example, 3 locations
         * with [5, null] give [5, -1, -1], and 2 locations with [5, 6, 7] give [5, 6].
         */
        private static List<Long> normalizeSleepDays(List<BlockPos> locations, List<Long> sleepLocationLastDay) {
            int expected = locations != null ? locations.size() : 0;
            List<Long> normalized = new ArrayList<>(expected);
            if (sleepLocationLastDay != null) {
                for (Long day : sleepLocationLastDay) {
                    normalized.add(day != null ? day : UNKNOWN_SLEEP_DAY);
                    if (normalized.size() == expected) break;
                }
            }
            while (normalized.size() < expected) {
                normalized.add(UNKNOWN_SLEEP_DAY);
            }
            return normalized;
        }
    }

    /**
     * Reads a compound-typed key as an item stack, returning the empty stack when the key is
     * absent or holds another type.
     */
    private static ItemStack loadItem(CompoundTag playerTag, String key) {
        if (!playerTag.m_128425_(key, 10)) {
            return ItemStack.f_41583_;
        }
        return ItemStack.m_41712_(playerTag.m_128469_(key));
    }

    /**
     * Writes nothing for null or empty stacks, which loadItem reads back as empty.
     */
    private static void saveItem(CompoundTag playerTag, String key, ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return;
        }
        playerTag.m_128365_(key, stack.m_41739_(new CompoundTag()));
    }

    /**
     * Null means "not supplied" and falls back to the stored stack, while any non-null stack wins,
     * even an empty one. Both paths return a copy.
     */
    private static ItemStack chooseSnapshot(ItemStack requested, ItemStack fallback) {
        if (requested != null) {
            return safeCopy(requested);
        }
        return safeCopy(fallback);
    }

    /**
     * Package-private so PlayerHeadPlacement applies the same rule: a non-empty requested string
     * wins; otherwise the fallback is returned as is, possibly null.
     */
    static String chooseText(String requested, String fallback) {
        if (requested != null && !requested.isEmpty()) {
            return requested;
        }
        return fallback;
    }

    /**
     * Turns null and empty stacks into the empty-stack constant and copies everything else, so a
     * stored snapshot does not follow later changes to the player's own stacks.
     */
    private static ItemStack safeCopy(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        return stack.m_41777_();
    }
}
