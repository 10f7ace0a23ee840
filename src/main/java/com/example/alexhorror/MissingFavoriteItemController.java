/*
 * Measures how much each player uses each single-count pickaxe, sword, axe, bow or crossbow, then
 * runs a per-player escrow that takes the best-scoring such item out of the inventory and later
 * gives it back. Player tick, block break and attack events feed usage counters, keyed by a random
 * UUID written into the item's tag. Those counters, the active escrows and the cooldowns live
 * together in a per-level SavedData reached through getState. An escrow moves from WAITING to
 * SIGN_PLACED to DROPPED, and possibly to PICKUP_CONFIRMED, before completeEscrow starts a
 * cooldown. Logout, dimension change, death, commands and timeouts divert it to
 * restoreToInventory, and a failed restore parks it in RESTORE_PENDING for retry from the player
 * tick or server tick.
 */
package com.example.alexhorror;

import com.example.alexhorror.sign.SignController;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MissingFavoriteItemController {

    /**
     * Key under which each level stores its State, so every dimension keeps its own scores,
     * escrows and cooldowns.
     */
    private static final String SAVE_DATA_NAME = "alexhorror_missing_favorite_item";
    /**
     * Tag key on the item stack holding its favorite UUID, which lets scores follow the item when
     * it moves between slots.
     */
    private static final String FAVORITE_ID_TAG = "alexhorror_favorite_item_id";

    private static final int DEFAULT_DELAY_SECONDS = 180;
    /**
     * Bounds applied to delaySeconds in startEscrow before it is converted to ticks.
     */
    private static final int MIN_DELAY_SECONDS = 1;
    private static final int MAX_DELAY_SECONDS = 600;
    /**
     * Floor of 3600 ticks (3 minutes) on the payoff delay. A requested 30 s (600 ticks) is raised
     * to 3600, while 600 s stays at 12000.
     */
    private static final long MIN_PAYOFF_DELAY_TICKS = 3L * 60L * 20L;
    /**
     * After the sign goes down, the drop waits 60 ticks.
     */
    private static final long SIGN_TO_DROP_DELAY_TICKS = 3L * 20L;
    /**
     * Once earliestPayoffTick is more than 6000 ticks in the past, a payoff that still cannot
     * happen is abandoned and the item is put back in the inventory.
     */
    private static final long PAYOFF_TIMEOUT_TICKS = 5L * 60L * 20L;
    /**
     * Cooldown of 72000 ticks, written by completeEscrow, which blocks canTrigger and
     * non-bypassing starts.
     */
    private static final long LOCAL_COOLDOWN_TICKS = 60L * 60L * 20L;
    /**
     * Minimum FavoriteScore.value an item needs before findFavoriteCandidate offers it.
     */
    private static final double MIN_FAVORITE_SCORE = 60.0D;

    /**
     * The class is only a holder for static handlers and helpers.
     */
    private MissingFavoriteItemController() {
    }

    /**
     * Escrow lifecycle. RESTORE_PENDING is also the fallback when a saved phase name cannot be
     * parsed.
     */
    private enum Phase {
        WAITING,
        SIGN_PLACED,
        DROPPED,
        PICKUP_CONFIRMED,
        RESTORE_PENDING
    }

    /**
     * slot is the inventory index the stack was found in, and stack is the live inventory stack
     * rather than a saved copy. startEscrow never reads score.
     */
    private record Candidate(int slot, ItemStack stack, UUID itemId, double score) {
    }

    /**
     * Per-level saved data. Each change below is followed by a call to m_77762_ on the state.
     */
    private static final class State extends SavedData {
        /**
         * Keyed by player UUID, so a player has at most one escrow per level. startEscrow refuses
         * a second one.
         */
        private final Map<UUID, ActiveEvent> active = new HashMap<>();
        /**
         * Player UUID mapped to item favorite UUID mapped to usage counters.
         */
        private final Map<UUID, Map<UUID, FavoriteScore>> scores = new HashMap<>();
        /**
         * Game-time tick before which a player may not be triggered. The check is strictly
         * greater-than, so the tick itself is already allowed.
         */
        private final Map<UUID, Long> cooldowns = new HashMap<>();

        /**
         * Creates missing maps and scores on demand, so simply scoring an unseen item during a
         * scan adds a zero entry that is saved from then on.
         */
        FavoriteScore scoreFor(UUID playerId, UUID itemId) {
            return scores.computeIfAbsent(playerId, ignored -> new HashMap<>())
                    .computeIfAbsent(itemId, ignored -> new FavoriteScore());
        }

        /**
         * Rebuilds State from its three lists. Entries without a player UUID are skipped, and if a
         * player appears twice the later entry replaces the earlier one.
         */
        static State load(CompoundTag tag) {
            State state = new State();
            ListTag activeList = tag.m_128437_("active", 10);
            for (int i = 0; i < activeList.size(); i++) {
                ActiveEvent active = ActiveEvent.load(activeList.m_128728_(i));
                // ActiveEvent.load returns null when required keys are absent, and such escrows
                // are dropped.
                if (active != null) {
                    state.active.put(active.playerId, active);
                }
            }
            ListTag scorePlayers = tag.m_128437_("scores", 10);
            for (int i = 0; i < scorePlayers.size(); i++) {
                CompoundTag playerTag = scorePlayers.m_128728_(i);
                // A score group without a player UUID cannot be keyed, so the whole group is
                // ignored.
                if (!playerTag.m_128403_("player")) {
                    continue;
                }
                UUID playerId = playerTag.m_128342_("player");
                Map<UUID, FavoriteScore> playerScores = new HashMap<>();
                ListTag itemScores = playerTag.m_128437_("items", 10);
                for (int j = 0; j < itemScores.size(); j++) {
                    CompoundTag itemTag = itemScores.m_128728_(j);
                    // Item scores are likewise kept only when they carry the item UUID used as
                    // their key.
                    if (itemTag.m_128403_("item")) {
                        playerScores.put(itemTag.m_128342_("item"), FavoriteScore.load(itemTag));
                    }
                }
                state.scores.put(playerId, playerScores);
            }
            ListTag cooldownList = tag.m_128437_("cooldowns", 10);
            for (int i = 0; i < cooldownList.size(); i++) {
                CompoundTag cooldown = cooldownList.m_128728_(i);
                if (cooldown.m_128403_("player")) {
                    state.cooldowns.put(cooldown.m_128342_("player"), cooldown.m_128454_("until"));
                }
            }
            return state;
        }

        /**
         * Writes the same three lists, "active", "scores" and "cooldowns", with the same keys that
         * load reads, so the two must change together.
         */
        @Override
        public @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
            ListTag activeList = new ListTag();
            for (ActiveEvent activeEvent : active.values()) {
                activeList.add(activeEvent.save());
            }
            tag.m_128365_("active", activeList);

            ListTag scorePlayers = new ListTag();
            for (Map.Entry<UUID, Map<UUID, FavoriteScore>> entry : scores.entrySet()) {
                CompoundTag playerTag = new CompoundTag();
                playerTag.m_128362_("player", entry.getKey());
                ListTag itemScores = new ListTag();
                for (Map.Entry<UUID, FavoriteScore> scoreEntry : entry.getValue().entrySet()) {
                    CompoundTag itemTag = scoreEntry.getValue().save();
                    // The item UUID is added beside the counters in the same compound, matching
                    // the key FavoriteScore.load's caller looks for.
                    itemTag.m_128362_("item", scoreEntry.getKey());
                    itemScores.add(itemTag);
                }
                playerTag.m_128365_("items", itemScores);
                scorePlayers.add(playerTag);
            }
            tag.m_128365_("scores", scorePlayers);

            ListTag cooldownList = new ListTag();
            for (Map.Entry<UUID, Long> entry : cooldowns.entrySet()) {
                CompoundTag cooldown = new CompoundTag();
                cooldown.m_128362_("player", entry.getKey());
                cooldown.m_128356_("until", entry.getValue());
                cooldownList.add(cooldown);
            }
            tag.m_128365_("cooldowns", cooldownList);
            return tag;
        }
    }

    /**
     * Usage counters for one player and one item. itemDescription holds the last display name seen
     * and is not used in scoring.
     */
    private static final class FavoriteScore {
        long heldTicks = 0L;
        long hotbarTicks = 0L;
        int blocksMined = 0;
        int attacks = 0;
        String itemDescription = "";

        /**
         * Sums weighted usage with stack and slot bonuses. For example, heldTicks 1200 gives 60,
         * hotbarTicks 1200 gives 30, 2 blocks mined give 16 and an item in slot 3 gets 30, for 136
         * before stack bonuses. That clears MIN_FAVORITE_SCORE of 60.
         */
        double value(ItemStack stack, int slot) {
            double value = heldTicks / 20.0D;
            value += hotbarTicks / 40.0D;
            value += blocksMined * 8.0D;
            value += attacks * 12.0D;
            // Two stack checks add flat bonuses of 75 and 100, and a per-stack number adds 0.75
            // per unit.
            value += stack.m_41793_() ? 75.0D : 0.0D;
            value += stack.m_41788_() ? 100.0D : 0.0D;
            value += stack.m_41773_() * 0.75D;
            // Slots 0 to 8 earn an extra 30, so a hotbar item needs 30 less usage to reach the
            // threshold.
            if (slot >= 0 && slot <= 8) {
                value += 30.0D;
            }
            return value;
        }

        /**
         * A null description is written as an empty string so the string write always has a value.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128356_("heldTicks", heldTicks);
            tag.m_128356_("hotbarTicks", hotbarTicks);
            tag.m_128405_("blocksMined", blocksMined);
            tag.m_128405_("attacks", attacks);
            tag.m_128359_("itemDescription", itemDescription == null ? "" : itemDescription);
            return tag;
        }

        static FavoriteScore load(CompoundTag tag) {
            FavoriteScore score = new FavoriteScore();
            score.heldTicks = tag.m_128454_("heldTicks");
            score.hotbarTicks = tag.m_128454_("hotbarTicks");
            score.blocksMined = tag.m_128451_("blocksMined");
            score.attacks = tag.m_128451_("attacks");
            score.itemDescription = tag.m_128461_("itemDescription");
            return score;
        }
    }

    /**
     * State of one escrow. The final fields are fixed when it starts, and the rest track its
     * progress through Phase.
     */
    private static final class ActiveEvent {
        final UUID playerId;
        final UUID itemId;
        /**
         * Serialized form of the escrowed stack. It is the only place the item exists while the
         * escrow is WAITING or SIGN_PLACED.
         */
        final CompoundTag stackTag;
        final int originalSlot;
        /**
         * Game time when the escrow started. status reports elapsed ticks from here.
         */
        final long startTick;
        /**
         * Earliest game time for the sign and drop. It is also the base for the
         * PAYOFF_TIMEOUT_TICKS checks.
         */
        final long earliestPayoffTick;
        /**
         * Dimension identifier at start. tickActive restores the item when the player's current
         * level reports a different one.
         */
        final String dimension;
        final String itemName;
        Phase phase = Phase.WAITING;
        /**
         * Set when the sign is placed. The drop waits SIGN_TO_DROP_DELAY_TICKS after it.
         */
        long signPlacedTick = 0L;
        /**
         * Game time of the drop. It is recorded and saved but not read by the tick logic.
         */
        long dropTick = 0L;
        @Nullable
        UUID itemEntityId = null;
        /**
         * Why the escrow ended up pending or confirmed. status shows it as recovery.
         */
        String restoreReason = "";

        ActiveEvent(UUID playerId, UUID itemId, CompoundTag stackTag, int originalSlot, long startTick,
                    long earliestPayoffTick, String dimension, String itemName) {
            this.playerId = playerId;
            this.itemId = itemId;
            this.stackTag = stackTag.m_6426_();
            this.originalSlot = originalSlot;
            this.startTick = startTick;
            this.earliestPayoffTick = earliestPayoffTick;
            this.dimension = dimension;
            this.itemName = itemName;
        }

        /**
         * Builds an ItemStack from the stored tag on each call, so restore and drop both work from
         * the saved form.
         */
        ItemStack stack() {
            return ItemStack.m_41712_(stackTag.m_6426_());
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("player", playerId);
            tag.m_128362_("itemId", itemId);
            tag.m_128365_("stack", stackTag.m_6426_());
            tag.m_128405_("originalSlot", originalSlot);
            tag.m_128356_("startTick", startTick);
            tag.m_128356_("earliestPayoffTick", earliestPayoffTick);
            tag.m_128359_("dimension", dimension);
            tag.m_128359_("itemName", itemName);
            tag.m_128359_("phase", phase.name());
            tag.m_128356_("signPlacedTick", signPlacedTick);
            tag.m_128356_("dropTick", dropTick);
            if (itemEntityId != null) {
                tag.m_128362_("itemEntityId", itemEntityId);
            }
            tag.m_128359_("restoreReason", restoreReason == null ? "" : restoreReason);
            return tag;
        }

        /**
         * Returns null unless the player, itemId and a compound "stack" are present. Other missing
         * values fall back to whatever the tag reads yield.
         */
        @Nullable
        static ActiveEvent load(CompoundTag tag) {
            if (!tag.m_128403_("player") || !tag.m_128403_("itemId") || !tag.m_128425_("stack", 10)) {
                return null;
            }
            ActiveEvent active = new ActiveEvent(
                    tag.m_128342_("player"),
                    tag.m_128342_("itemId"),
                    tag.m_128469_("stack"),
                    tag.m_128451_("originalSlot"),
                    tag.m_128454_("startTick"),
                    tag.m_128454_("earliestPayoffTick"),
                    tag.m_128461_("dimension"),
                    tag.m_128461_("itemName")
            );
            // An unrecognised phase name becomes RESTORE_PENDING, so a damaged record returns the
            // item instead of stalling in an unknown state.
            try {
                active.phase = Phase.valueOf(tag.m_128461_("phase"));
            } catch (IllegalArgumentException ignored) {
                active.phase = Phase.RESTORE_PENDING;
            }
            active.signPlacedTick = tag.m_128454_("signPlacedTick");
            active.dropTick = tag.m_128454_("dropTick");
            if (tag.m_128403_("itemEntityId")) {
                active.itemEntityId = tag.m_128342_("itemEntityId");
            }
            active.restoreReason = tag.m_128461_("restoreReason");
            return active;
        }
    }

    /**
     * Runs at the end of each server-side player tick. It samples held-item usage and then
     * advances the player's escrow in the player's current level.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        long now = level.m_46467_();
        State state = getState(level);
        // Sampling every 20 ticks of level time and adding 20 at once approximates per-tick
        // counting at one twentieth of the cost.
        if (now % 20L == 0L) {
            ItemStack held = player.m_21205_();
            if (isEligibleTool(held)) {
                UUID itemId = ensureFavoriteId(held);
                FavoriteScore score = state.scoreFor(player.m_20148_(), itemId);
                score.heldTicks += 20L;
                // Hotbar time is credited only while the inventory field f_35977_ is within 0 to
                // 8.
                if (player.m_150109_().f_35977_ >= 0 && player.m_150109_().f_35977_ <= 8) {
                    score.hotbarTicks += 20L;
                }
                // The description is refreshed on every sample, so a renamed item shows its newest
                // name.
                score.itemDescription = held.m_41786_().getString();
                state.m_77762_();
            }
        }

        ActiveEvent active = state.active.get(player.m_20148_());
        if (active != null) {
            // The escrow is looked up in this level's State only. Escrows stored in another level
            // are reached by onServerTick or the dimension-change handler.
            tickActive(level, player, state, active, now);
        }
    }

    /**
     * Each block broken with an eligible tool adds one to blocksMined, worth 8 points in
     * FavoriteScore.value.
     */
    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ItemStack held = player.m_21205_();
        if (!isEligibleTool(held)) {
            return;
        }
        State state = getState(level);
        UUID itemId = ensureFavoriteId(held);
        FavoriteScore score = state.scoreFor(player.m_20148_(), itemId);
        score.blocksMined++;
        score.itemDescription = held.m_41786_().getString();
        state.m_77762_();
    }

    /**
     * Each attack with an eligible tool adds one to attacks, worth 12 points.
     */
    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ItemStack held = player.m_21205_();
        if (!isEligibleTool(held)) {
            return;
        }
        State state = getState(level);
        UUID itemId = ensureFavoriteId(held);
        FavoriteScore score = state.scoreFor(player.m_20148_(), itemId);
        score.attacks++;
        score.itemDescription = held.m_41786_().getString();
        state.m_77762_();
    }

    /**
     * Tries to return the item at logout. If the inventory has no room, the escrow stays
     * RESTORE_PENDING in the saved state.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && player.m_9236_() instanceof ServerLevel level) {
            requestRestore(level, player, "LOGOUT");
        }
    }

    /**
     * Uses the level the player is leaving, because the escrow lives in that level's State. The
     * new level's State would not find it.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && player.f_8924_.m_129880_(event.getFrom()) != null) {
            requestRestore(player.f_8924_.m_129880_(event.getFrom()), player, "DIMENSION_CHANGE");
        }
    }

    /**
     * Death only marks the escrow pending. The item is inserted later by tickActive or
     * onServerTick once the player is present again.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && player.m_9236_() instanceof ServerLevel level) {
            markRestorePending(level, player.m_20148_(), "PLAYER_DEATH");
        }
    }

    /**
     * Handles pickups of tracked drops and leaves every other pickup alone.
     */
    @SubscribeEvent
    public static void onItemPickup(EntityItemPickupEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        State state = getState(level);
        UUID itemEntityId = event.getItem().m_20148_();
        // Scans every active escrow in this level for the one whose drop is the entity being
        // picked up.
        for (Map.Entry<UUID, ActiveEvent> entry : state.active.entrySet()) {
            ActiveEvent active = entry.getValue();
            if (active.itemEntityId == null || !active.itemEntityId.equals(itemEntityId)) {
                continue;
            }
            // Only the owner of the escrowed item may pick it up
            if (!entry.getKey().equals(player.m_20148_())) {
                event.setCanceled(true);
                return;
            }
            // Only records the pickup. Completion happens in tickActive once the entity is gone or
            // no longer alive.
            active.phase = Phase.PICKUP_CONFIRMED;
            active.restoreReason = "PICKUP_CONFIRMED";
            state.m_77762_();
            return;
        }
    }

    /**
     * Each server tick, retries RESTORE_PENDING escrows in every level for players who are online,
     * including escrows stored in a level the player is no longer in.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        for (ServerLevel level : server.m_129785_()) {
            State state = getState(level);
            if (state.active.isEmpty()) {
                continue;
            }
            // Iterates over a snapshot of the keys, because restoreToInventory removes entries
            // from state.active while the loop runs.
            for (UUID playerId : state.active.keySet().toArray(UUID[]::new)) {
                ActiveEvent active = state.active.get(playerId);
                if (active == null || active.phase != Phase.RESTORE_PENDING) {
                    continue;
                }
                ServerPlayer player = server.m_6846_().m_11259_(playerId);
                if (player == null || !(player.m_9236_() instanceof ServerLevel playerLevel)) {
                    continue;
                }
                // The restore is attempted on the player's current level while the record is
                // removed from this level's State.
                restoreToInventory(playerLevel, player, state, active, "RESTORE_PENDING");
            }
        }
    }

    /**
     * Read-style check for an automatic trigger. The order is: no active escrow, cooldown passed,
     * player passes isSafeForStart, no major event, and an item scores at least 60. The final scan
     * can still tag items and create score entries.
     */
    public static boolean canTrigger(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        State state = getState(level);
        long now = level.m_46467_();
        if (state.active.containsKey(player.m_20148_())) {
            return false;
        }
        if (state.cooldowns.getOrDefault(player.m_20148_(), 0L) > now) {
            return false;
        }
        if (!isSafeForStart(player)) {
            return false;
        }
        if (EventDirector.hasActiveMajorEvent(player)) {
            return false;
        }
        return findFavoriteCandidate(state, player, false) != null;
    }

    /**
     * Picks the highest-scoring item above the threshold and starts an escrow, skipping the
     * cooldown but still requiring a safe player and an unmoved item.
     */
    public static ControllerResult forceTrigger(ServerPlayer player, int delaySeconds) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("INVALID_PLAYER");
        }
        State state = getState(level);
        Candidate candidate = findFavoriteCandidate(state, player, false);
        if (candidate == null) {
            return ControllerResult.failure("NO_ELIGIBLE_FAVORITE_ITEM");
        }
        return startEscrow(level, player, state, candidate, delaySeconds, true);
    }

    /**
     * Escrows the held tool whatever its score. The slot comes from the inventory's f_35977_, and
     * startEscrow fails with ITEM_MOVED if that slot does not hold this item.
     */
    public static ControllerResult forceTriggerHeld(ServerPlayer player, int delaySeconds) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("INVALID_PLAYER");
        }
        ItemStack held = player.m_21205_();
        if (!isEligibleTool(held)) {
            return ControllerResult.failure("NO_ELIGIBLE_HELD_ITEM");
        }
        UUID itemId = ensureFavoriteId(held);
        Candidate candidate = new Candidate(player.m_150109_().f_35977_, held, itemId, 10_000.0D);
        State state = getState(level);
        return startEscrow(level, player, state, candidate, delaySeconds, true);
    }

    /**
     * Tries an immediate drop behind the player even while still WAITING. If no drop is possible
     * it puts the item back in the inventory, so either way the escrow moves toward its end.
     */
    public static ControllerResult returnNow(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("INVALID_PLAYER");
        }
        State state = getState(level);
        ActiveEvent active = state.active.get(player.m_20148_());
        if (active == null) {
            return ControllerResult.failure("NO_ACTIVE_ESCROW");
        }
        // A successful drop leaves the escrow active in DROPPED until the entity disappears.
        if (isSafeForPayoff(player) && tryPayoffDrop(level, player, state, active, level.m_46467_(), true)) {
            return ControllerResult.success();
        }
        return restoreToInventory(level, player, state, active, "RETURN_COMMAND");
    }

    /**
     * Returns the item straight to the inventory, which also discards any drop already in the
     * world.
     */
    public static ControllerResult cancel(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("INVALID_PLAYER");
        }
        State state = getState(level);
        ActiveEvent active = state.active.get(player.m_20148_());
        if (active == null) {
            return ControllerResult.failure("NO_ACTIVE_ESCROW");
        }
        return restoreToInventory(level, player, state, active, "CANCEL_COMMAND");
    }

    /**
     * Returns a space-separated key=value line, such as "active=false favorite=none
     * cooldownTicksRemaining=0" when there is no escrow. Remaining times are clamped at 0.
     */
    public static String status(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return "INVALID_PLAYER";
        }
        State state = getState(level);
        ActiveEvent active = state.active.get(player.m_20148_());
        long now = level.m_46467_();
        long cooldownRemaining = Math.max(0L, state.cooldowns.getOrDefault(player.m_20148_(), 0L) - now);
        if (active == null) {
            Candidate candidate = findFavoriteCandidate(state, player, false);
            return "active=false"
                    + " favorite=" + (candidate == null ? "none" : candidate.stack.m_41786_().getString())
                    + " cooldownTicksRemaining=" + cooldownRemaining;
        }
        return "active=true"
                + " item=" + active.itemName
                + " slot=" + active.originalSlot
                + " phase=" + active.phase
                + " elapsedTicks=" + Math.max(0L, now - active.startTick)
                + " payoffRemainingTicks=" + Math.max(0L, active.earliestPayoffTick - now)
                + " recovery=" + active.restoreReason;
    }

    /**
     * Validates and starts an escrow. bypassCooldown skips only the cooldown, and the other checks
     * always apply.
     */
    private static ControllerResult startEscrow(ServerLevel level, ServerPlayer player, State state, Candidate candidate,
                                                int delaySeconds, boolean bypassCooldown) {
        long now = level.m_46467_();
        if (state.active.containsKey(player.m_20148_())) {
            return ControllerResult.failure("ACTIVE_ESCROW_EXISTS");
        }
        if (!bypassCooldown && state.cooldowns.getOrDefault(player.m_20148_(), 0L) > now) {
            return ControllerResult.failure("COOLDOWN");
        }
        if (!isSafeForStart(player)) {
            return ControllerResult.failure("UNSAFE_PLAYER_STATE");
        }
        // Re-reads the slot and compares favorite UUIDs so a stack that moved or was swapped since
        // the scan is never taken.
        ItemStack current = player.m_150109_().m_8020_(candidate.slot);
        if (current.m_41619_() || !sameFavoriteId(current, candidate.itemId)) {
            return ControllerResult.failure("ITEM_MOVED");
        }
        ItemStack saved = current.m_41777_();
        // earliestPayoffTick is now plus the larger of 3600 ticks and the bounded seconds times
        // 20. For example, 30 s gives now + 3600 and 600 s gives now + 12000.
        ActiveEvent active = new ActiveEvent(
                player.m_20148_(),
                candidate.itemId,
                saved.m_41739_(new CompoundTag()),
                candidate.slot,
                now,
                now + Math.max(MIN_PAYOFF_DELAY_TICKS, Mth.m_14045_(delaySeconds, MIN_DELAY_SECONDS, MAX_DELAY_SECONDS) * 20L),
                player.m_9236_().m_46472_().m_135782_().toString(),
                saved.m_41786_().getString()
        );
        // The escrow record is stored before the slot is cleared, so the item is never absent from
        // both the inventory and the saved state.
        state.active.put(player.m_20148_(), active);
        state.m_77762_();
        player.m_150109_().m_6836_(candidate.slot, ItemStack.f_41583_);
        player.f_36096_.m_38946_();
        AlexHorrorMod.LOGGER.info("[MissingFavoriteItem] escrow started player={} item='{}' slot={} delayTicks={}",
                player.m_36316_().getName(), active.itemName, candidate.slot, active.earliestPayoffTick - now);
        return ControllerResult.success();
    }

    /**
     * Advances one escrow, with the checks in a fixed order: wrong dimension, pending restore,
     * payoff due, drop due, pickup finished, drop vanished. At most one branch runs per tick.
     */
    private static void tickActive(ServerLevel level, ServerPlayer player, State state, ActiveEvent active, long now) {
        if (!level.m_46472_().m_135782_().toString().equals(active.dimension)) {
            restoreToInventory(level, player, state, active, "DIMENSION_MISMATCH");
            return;
        }
        if (active.phase == Phase.RESTORE_PENDING) {
            restoreToInventory(level, player, state, active, "RESTORE_PENDING");
            return;
        }
        // While the player fails isSafeForPayoff nothing happens, the timeout included. Once safe,
        // for example with earliest 10000 and now 16001, the 6000-tick limit is exceeded and the
        // item goes back to the inventory.
        if (active.phase == Phase.WAITING && now >= active.earliestPayoffTick) {
            if (!isSafeForPayoff(player)) {
                return;
            }
            if (now - active.earliestPayoffTick > PAYOFF_TIMEOUT_TICKS) {
                restoreToInventory(level, player, state, active, "NO_SAFE_PAYOFF_POS");
                return;
            }
            tryPlaceSign(level, player, state, active, now);
            return;
        }
        // The drop follows the sign by 60 ticks. A failed drop is retried on later ticks until the
        // same timeout measured from earliestPayoffTick.
        if (active.phase == Phase.SIGN_PLACED && now >= active.signPlacedTick + SIGN_TO_DROP_DELAY_TICKS) {
            if (!isSafeForPayoff(player)) {
                return;
            }
            if (!tryPayoffDrop(level, player, state, active, now, false) && now - active.earliestPayoffTick > PAYOFF_TIMEOUT_TICKS) {
                restoreToInventory(level, player, state, active, "NO_SAFE_PAYOFF_POS");
            }
            return;
        }
        // itemEntityId is cleared first so completeEscrow's discard does not touch the entity that
        // was picked up.
        if (active.phase == Phase.PICKUP_CONFIRMED && active.itemEntityId != null) {
            Entity entity = level.m_8791_(active.itemEntityId);
            if (entity == null || !entity.m_6084_()) {
                active.itemEntityId = null;
                completeEscrow(level, state, player.m_20148_(), active, "PICKED_UP");
            }
            return;
        }
        // If the drop despawns or is removed before pickup, the escrow completes with
        // DROPPED_ITEM_MISSING and the item is not put back in the inventory.
        if (active.phase == Phase.DROPPED && active.itemEntityId != null) {
            Entity entity = level.m_8791_(active.itemEntityId);
            if (entity == null || !entity.m_6084_()) {
                completeEscrow(level, state, player.m_20148_(), active, "DROPPED_ITEM_MISSING");
            }
        }
    }

    /**
     * Requires a free drop spot before placing the sign so a sign is not shown when the drop could
     * not follow. If either step fails the escrow stays WAITING and retries next tick.
     */
    private static void tryPlaceSign(ServerLevel level, ServerPlayer player, State state, ActiveEvent active, long now) {
        BlockPos dropPos = findSafeBehindPosition(level, player);
        if (dropPos == null) {
            return;
        }
        if (!SignController.spawnFixedSignBehind(level, player, "Looking for something?")) {
            return;
        }
        active.phase = Phase.SIGN_PLACED;
        active.signPlacedTick = now;
        state.m_77762_();
        AlexHorrorMod.LOGGER.info("[MissingFavoriteItem] payoff sign placed player={} item='{}'",
                player.m_36316_().getName(), active.itemName);
    }

    /**
     * Spawns the escrowed stack as an item entity behind the player. It returns false, leaving the
     * phase unchanged, when no spot is found, when still WAITING without allowWithoutSign, or when
     * the stored stack is empty. In the empty case the escrow is also marked pending.
     */
    private static boolean tryPayoffDrop(ServerLevel level, ServerPlayer player, State state, ActiveEvent active, long now,
                                         boolean allowWithoutSign) {
        BlockPos dropPos = findSafeBehindPosition(level, player);
        if (dropPos == null) {
            return false;
        }
        if (active.phase == Phase.WAITING && !allowWithoutSign) {
            return false;
        }
        ItemStack stack = active.stack();
        if (stack.m_41619_()) {
            markRestorePending(level, active.playerId, "EMPTY_ESCROW_STACK");
            return false;
        }
        // The entity appears at the centre of the chosen block, 0.15 higher, and is set up with
        // the player's UUID and the value 20 before being added to the level.
        Vec3 center = Vec3.m_82512_(dropPos);
        ItemEntity itemEntity = new ItemEntity(level, center.f_82479_, center.f_82480_ + 0.15D, center.f_82481_, stack.m_41777_());
        itemEntity.m_266426_(player.m_20148_());
        itemEntity.m_32052_(player.m_20148_());
        itemEntity.m_149678_();
        itemEntity.m_32010_(20);
        level.m_7967_(itemEntity);
        active.phase = Phase.DROPPED;
        active.itemEntityId = itemEntity.m_20148_();
        active.dropTick = now;
        state.m_77762_();
        AlexHorrorMod.LOGGER.info("[MissingFavoriteItem] escrow dropped player={} item='{}' entity={}",
                player.m_36316_().getName(), active.itemName, active.itemEntityId);
        return true;
    }

    /**
     * Puts the escrowed item back in the inventory. An empty stored stack simply deletes the
     * escrow with no cooldown.
     */
    private static ControllerResult restoreToInventory(ServerLevel level, ServerPlayer player, State state,
                                                       ActiveEvent active, String reason) {
        ItemStack stack = active.stack();
        if (stack.m_41619_()) {
            state.active.remove(player.m_20148_());
            state.m_77762_();
            return ControllerResult.failure("EMPTY_ESCROW_STACK");
        }
        // The world drop is discarded before insertion so the item cannot exist both on the ground
        // and in the inventory.
        discardTrackedDrop(level, active);
        boolean restored = false;
        Inventory inventory = player.m_150109_();
        // Prefer the original slot; otherwise fall back to any free slot
        if (active.originalSlot >= 0 && active.originalSlot < inventory.m_6643_()
                && inventory.m_8020_(active.originalSlot).m_41619_()) {
            inventory.m_6836_(active.originalSlot, stack.m_41777_());
            restored = true;
        } else {
            restored = inventory.m_36054_(stack.m_41777_());
        }
        // When no slot accepts the stack, the escrow record stays as the only copy, marked
        // RESTORE_PENDING for retry.
        if (!restored) {
            active.phase = Phase.RESTORE_PENDING;
            active.restoreReason = reason;
            state.m_77762_();
            AlexHorrorMod.LOGGER.warn("[MissingFavoriteItem] restore pending player={} item='{}' reason={}",
                    player.m_36316_().getName(), active.itemName, reason);
            return ControllerResult.failure("RESTORE_PENDING");
        }
        completeEscrow(level, state, player.m_20148_(), active, reason);
        player.f_36096_.m_38946_();
        return ControllerResult.success();
    }

    /**
     * Ends an escrow. It removes any tracked drop and the record, then starts the 72000-tick
     * cooldown, so an escrow ending at tick 100000 blocks triggers until 172000.
     */
    private static void completeEscrow(ServerLevel level, State state, UUID playerId, ActiveEvent active, String reason) {
        discardTrackedDrop(level, active);
        state.active.remove(playerId);
        state.cooldowns.put(playerId, level.m_46467_() + LOCAL_COOLDOWN_TICKS);
        state.m_77762_();
        AlexHorrorMod.LOGGER.info("[MissingFavoriteItem] escrow complete player={} item='{}' reason={}",
                playerId, active.itemName, reason);
    }

    /**
     * Restores at once when the player has an escrow in this level, and does nothing otherwise.
     */
    private static void requestRestore(ServerLevel level, ServerPlayer player, String reason) {
        State state = getState(level);
        ActiveEvent active = state.active.get(player.m_20148_());
        if (active == null) {
            return;
        }
        restoreToInventory(level, player, state, active, reason);
    }

    /**
     * Only flags the escrow. The inventory is not touched here, so this works when the player
     * cannot receive items yet.
     */
    private static void markRestorePending(ServerLevel level, UUID playerId, String reason) {
        State state = getState(level);
        ActiveEvent active = state.active.get(playerId);
        if (active == null) {
            return;
        }
        active.phase = Phase.RESTORE_PENDING;
        active.restoreReason = reason;
        state.m_77762_();
        AlexHorrorMod.LOGGER.warn("[MissingFavoriteItem] restore pending player={} item='{}' reason={}",
                playerId, active.itemName, reason);
    }

    /**
     * Removes the tracked entity only if it is still present as an ItemEntity, but always forgets
     * its UUID.
     */
    private static void discardTrackedDrop(ServerLevel level, ActiveEvent active) {
        if (active.itemEntityId == null) {
            return;
        }
        Entity entity = level.m_8791_(active.itemEntityId);
        if (entity instanceof ItemEntity) {
            entity.m_146870_();
        }
        active.itemEntityId = null;
    }

    /**
     * Checks every inventory slot and keeps the highest score. Ties keep the lower slot because
     * the comparison is strict. Every caller passes allowUntracked false, so the 60-point
     * threshold always applies. Scanning also writes a favorite UUID onto every eligible stack it
     * sees.
     */
    @Nullable
    private static Candidate findFavoriteCandidate(State state, ServerPlayer player, boolean allowUntracked) {
        Candidate best = null;
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (!isEligibleTool(stack)) {
                continue;
            }
            UUID itemId = ensureFavoriteId(stack);
            FavoriteScore score = state.scoreFor(player.m_20148_(), itemId);
            double value = score.value(stack, slot);
            if (!allowUntracked && value < MIN_FAVORITE_SCORE) {
                continue;
            }
            Candidate candidate = new Candidate(slot, stack, itemId, value);
            if (best == null || candidate.score > best.score) {
                best = candidate;
            }
        }
        return best;
    }

    private static boolean isSafeForStart(ServerPlayer player) {
        // Needs a non-null player whose m_6084_ is true and whose m_5833_, m_21255_ and m_20159_
        // are all false.
        return player != null && player.m_6084_() && !player.m_5833_() && !player.m_21255_() && !player.m_20159_();
    }

    private static boolean isSafeForPayoff(ServerPlayer player) {
        if (!isSafeForStart(player)) {
            return false;
        }
        // Adds the m_6069_ check and requires that a drop spot behind the player exists.
        // tryPlaceSign and tryPayoffDrop search for it again afterwards.
        if (player.m_6069_()) {
            return false;
        }
        return findSafeBehindPosition(player.m_284548_(), player) != null;
    }

    // Searches up to three blocks behind the player, widening sideways and vertically, for a free drop spot
    @Nullable
    private static BlockPos findSafeBehindPosition(ServerLevel level, ServerPlayer player) {
        // Nearer distances are searched fully first: 3 vertical by 5 by 5 offsets, up to 75 checks
        // per distance and 225 in all. The first passing spot wins, starting from dy -1, dx -2, dz
        // -2. The neighbourhoods for adjacent distances overlap, so some blocks are checked more
        // than once.
        for (int distance = 1; distance <= 3; distance++) {
            BlockPos preferred = player.m_20183_().m_5484_(player.m_6350_().m_122424_(), distance);
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        BlockPos pos = preferred.m_7918_(dx, dy, dz);
                        if (isSafeDropPosition(level, player, pos)) {
                            return pos;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * A spot must be loaded and within the level's height range, leaving one block above for the
     * head. The feet and head blocks, the block below, and the fluid states at the spot and below
     * must all pass their checks, and a 0.25-grown box around it must pass the level check with
     * the player.
     */
    private static boolean isSafeDropPosition(ServerLevel level, ServerPlayer player, BlockPos pos) {
        if (!level.m_46749_(pos)) {
            return false;
        }
        if (pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_151558_() - 1) {
            return false;
        }
        BlockState feet = level.m_8055_(pos);
        BlockState head = level.m_8055_(pos.m_7494_());
        BlockState below = level.m_8055_(pos.m_7495_());
        if (!feet.m_60795_() || !head.m_60795_()) {
            return false;
        }
        if (!below.m_60804_(level, pos.m_7495_())) {
            return false;
        }
        if (!level.m_6425_(pos).m_76178_() || !level.m_6425_(pos.m_7495_()).m_76178_()) {
            return false;
        }
        AABB box = new AABB(pos).m_82406_(0.25D);
        return level.m_45756_(player, box);
    }

    /**
     * Accepts only stacks of exactly one item whose item is an instance of one of the five tool
     * and weapon classes, subclasses included.
     */
    private static boolean isEligibleTool(ItemStack stack) {
        if (stack == null || stack.m_41619_() || stack.m_41613_() != 1) {
            return false;
        }
        return stack.m_41720_() instanceof PickaxeItem
                || stack.m_41720_() instanceof SwordItem
                || stack.m_41720_() instanceof AxeItem
                || stack.m_41720_() instanceof BowItem
                || stack.m_41720_() instanceof CrossbowItem;
    }

    /**
     * Writes the UUID into the stack's own tag on first sight, so the same physical item keeps the
     * same score key across slots and saves.
     */
    private static UUID ensureFavoriteId(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        if (tag.m_128403_(FAVORITE_ID_TAG)) {
            return tag.m_128342_(FAVORITE_ID_TAG);
        }
        UUID itemId = UUID.randomUUID();
        tag.m_128362_(FAVORITE_ID_TAG, itemId);
        return itemId;
    }

    /**
     * Unlike ensureFavoriteId, only reads the tag and never adds one, so a stack without an ID
     * simply does not match.
     */
    private static boolean sameFavoriteId(ItemStack stack, UUID itemId) {
        return stack.m_41782_() && stack.m_41783_().m_128403_(FAVORITE_ID_TAG)
                && stack.m_41783_().m_128342_(FAVORITE_ID_TAG).equals(itemId);
    }

    /**
     * Returns this level's State, built with State::load from the stored data or with State::new
     * when none exists under SAVE_DATA_NAME.
     */
    private static State getState(ServerLevel level) {
        return level.m_8895_().m_164861_(State::load, State::new, SAVE_DATA_NAME);
    }
}
