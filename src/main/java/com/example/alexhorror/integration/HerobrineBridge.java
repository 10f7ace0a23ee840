/*
 * Spawns an AlexEntity next to entities of two endofherobrine types and keeps it linked to them.
 * When such an entity joins a server level and either listed mod is loaded, a random roll chooses
 * one of two kinds of Alex: a poppy Alex that gazes at the herobrine, or a stalker Alex that gazes
 * at the nearest player. tryTriggerNearPlayer makes the same choice on demand. Both kinds store a
 * link flag, the herobrine's UUID and a counter in persistent data. The two LivingTickEvent
 * handlers read these each tick to refresh the gaze, and call m_146870_ once the herobrine has
 * been gone long enough. findNearbySpot and canStandHere choose the spawn block.
 */
package com.example.alexhorror.integration;

import com.example.alexhorror.AlexEntityPresence;
import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class HerobrineBridge {
    /**
     * The herobrine mod counts as present if either of these ids is loaded.
     */
    private static final Set<String> MOD_IDS = Set.of("endofherobrine", "herobrine");
    /**
     * isHerobrine matches only these two exact registry ids, so other entities from the same
     * namespace are ignored.
     */
    private static final Set<ResourceLocation> HEROBRINE_TYPES = Set.of(
            new ResourceLocation("endofherobrine", "herobrine"),
            new ResourceLocation("endofherobrine", "lurker")
    );

    /**
     * This key is set on the herobrine and marks it so that later calls spawn no more poppy Alexes
     * for it. The other three keys are set on the spawned Alex.
     */
    private static final String TAG_PROCESSED = "alexhorror_poppy_processed";
    private static final String TAG_POPPY_LINK = "alexhorror_poppy_linked";
    private static final String TAG_POPPY_TARGET = "alexhorror_poppy_target";
    private static final String TAG_POPPY_HEADSTART = "alexhorror_poppy_headstart";
    /**
     * The Alex is not removed on the first tick its target is missing. Only after 60 consecutive
     * tick events without the target does the tick handler call m_146870_.
     */
    private static final int POPPY_HEADSTART_TICKS = 60;
    private static final float POPPY_SPAWN_CHANCE = 0.09f;

    /**
     * These keys mirror the poppy keys but are public. Only the stalker delay counts down to 40
     * ticks.
     */
    public static final String TAG_STALKER_PROCESSED = "alexhorror_stalker_processed";
    public static final String TAG_STALKER_LINK = "alexhorror_stalker_linked";
    public static final String TAG_STALKER_TARGET = "alexhorror_stalker_target";
    public static final String TAG_STALKER_DELAY = "alexhorror_stalker_delay";
    private static final int STALKER_DELAY_TICKS = 40;
    private static final float STALKER_SPAWN_CHANCE = 0.2f;

    @SubscribeEvent
    public static void onHerobrineJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.m_5776_()) {
            return;
        }

        if (!isHerobrineModPresent()) {
            return;
        }

        Entity entity = event.getEntity();
        if (!isHerobrine(entity)) {
            return;
        }

        // The second roll runs only when the first misses. The stalker chance is therefore 0.91 ×
        // 0.2 = 0.182 per join, and the poppy chance is 0.09.
        float roll = level.f_46441_.m_188501_();
        if (roll < POPPY_SPAWN_CHANCE) {
            summonPoppyAlex(level, entity, false);
        } else if (level.f_46441_.m_188501_() < STALKER_SPAWN_CHANCE) {
            // Chance to summon a stalker
            summonStalkerAlex(level, entity);
        }
    }

    public static boolean isHerobrine(Entity entity) {
        // A null id fails the match rather than throwing.
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        return id != null && HEROBRINE_TYPES.contains(id);
    }

    public static boolean summonPoppyAlex(ServerLevel level, Entity herobrine, boolean allowDuplicates) {
        if (!isHerobrine(herobrine)) {
            return false;
        }

        // Only one Alex is wanted at a time, so nothing spawns while AlexEntityPresence reports a
        // live one anywhere on the server.
        if (AlexEntityPresence.hasAnyLiveAlex(level.m_7654_())) {
            return false;
        }

        CompoundTag data = herobrine.getPersistentData();
        // With allowDuplicates true, the flag is neither checked nor set, which lets the manual
        // trigger summon again for a herobrine that has already been handled.
        if (!allowDuplicates) {
            if (data.m_128471_(TAG_PROCESSED)) {
                return false;
            }
            // The flag is set before the spot search. A herobrine whose spawn fails here is still
            // marked and will not be retried by later non-duplicate calls.
            data.m_128379_(TAG_PROCESSED, true);
        }

        BlockPos spot = findNearbySpot(level, herobrine.m_20183_(), 3, 8);
        if (spot == null) {
            return false;
        }

        if (!level.m_46749_(spot)) {
            level.m_46865_(spot);
        }

        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) {
            return false;
        }

        // Adding 0.5 to x and z centres Alex on the chosen block. The yaw comes from a random
        // float scaled by 360.
        alex.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360f, 0f);
        alex.m_8061_(EquipmentSlot.MAINHAND, Items.f_41940_.m_7968_());
        alex.setForcedGazeTarget(herobrine);

        CompoundTag alexData = alex.getPersistentData();
        alexData.m_128379_(TAG_POPPY_LINK, true);
        alexData.m_128362_(TAG_POPPY_TARGET, herobrine.m_20148_());
        // The headstart counter starts at zero and is cleared on every tick the target is still
        // found.
        alexData.m_128405_(TAG_POPPY_HEADSTART, 0);

        level.m_7967_(alex);
        return true;
    }

    @SubscribeEvent
    public static void onPoppyAlexTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof AlexEntity alex)) {
            return;
        }

        // Client-side copies are skipped, so the counter lives only on the server entity.
        if (alex.m_9236_().f_46443_) {
            return;
        }

        CompoundTag data = alex.getPersistentData();
        if (!data.m_128471_(TAG_POPPY_LINK)) {
            return;
        }

        if (!(alex.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // A linked Alex with no stored target UUID is left alone on every tick.
        UUID targetId = data.m_128403_(TAG_POPPY_TARGET) ? data.m_128342_(TAG_POPPY_TARGET) : null;
        if (targetId == null) {
            return;
        }

        Entity target = level.m_8791_(targetId);
        // A target that is found and passes both checks resets the countdown. Any gap in the
        // target's presence restarts the count from zero once it returns.
        if (target != null && target.m_6084_() && !target.m_213877_()) {
            alex.setForcedGazeTarget(target);
            data.m_128405_(TAG_POPPY_HEADSTART, 0);
            return;
        }

        alex.clearForcedGazeTarget();
        // For example, if the herobrine is missing for 60 straight ticks, the counter goes 1, 2,
        // …, 60, and on reaching 60 the Alex gets m_146870_.
        int headstart = data.m_128451_(TAG_POPPY_HEADSTART) + 1;
        data.m_128405_(TAG_POPPY_HEADSTART, headstart);
        if (headstart >= POPPY_HEADSTART_TICKS) {
            alex.m_146870_();
        }
    }

    public static boolean summonStalkerAlex(ServerLevel level, Entity herobrine) {
        if (!isHerobrine(herobrine)) {
            return false;
        }
        if (AlexEntityPresence.hasAnyLiveAlex(level.m_7654_())) {
            return false;
        }
        CompoundTag data = herobrine.getPersistentData();
        // Unlike summonPoppyAlex, this has no duplicate override. A herobrine that has been
        // processed once never spawns another stalker, even from tryTriggerNearPlayer.
        if (data.m_128471_(TAG_STALKER_PROCESSED)) {
            return false;
        }
        data.m_128379_(TAG_STALKER_PROCESSED, true);

        // The gaze target is the nearest player within 64 blocks of the herobrine. With no
        // ServerPlayer in range, the call fails after the processed flag has already been set.
        Player nearestPlayerEntity = level.m_45924_(herobrine.m_20185_(), herobrine.m_20186_(), herobrine.m_20189_(), 64.0, false);
        if (!(nearestPlayerEntity instanceof ServerPlayer nearestPlayer)) {
            return false;
        }

        // The stalker searches rings 2 to 5, which places it closer than the poppy Alex's rings 3
        // to 8.
        BlockPos spot = findNearbySpot(level, herobrine.m_20183_(), 2, 5);
        if (spot == null) {
            return false;
        }

        if (!level.m_46749_(spot)) {
            level.m_46865_(spot);
        }

        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) {
            return false;
        }

        alex.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360f, 0f);
        alex.setForcedGazeTarget(nearestPlayer);

        CompoundTag alexData = alex.getPersistentData();
        alexData.m_128379_(TAG_STALKER_LINK, true);
        // The stored UUID is the herobrine's, not the player's. The tick handler keeps the Alex
        // alive while the herobrine exists and picks the player anew each tick.
        alexData.m_128362_(TAG_STALKER_TARGET, herobrine.m_20148_());
        alexData.m_128405_(TAG_STALKER_DELAY, 0);

        level.m_7967_(alex);
        return true;
    }

    @SubscribeEvent
    public static void onStalkerAlexTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof AlexEntity alex)) {
            return;
        }
        if (alex.m_9236_().f_46443_) {
            return;
        }
        CompoundTag data = alex.getPersistentData();
        if (!data.m_128471_(TAG_STALKER_LINK)) {
            return;
        }
        if (!(alex.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        UUID herobrineId = data.m_128403_(TAG_STALKER_TARGET) ? data.m_128342_(TAG_STALKER_TARGET) : null;
        if (herobrineId == null) {
            return;
        }
        Entity herobrine = level.m_8791_(herobrineId);
        if (herobrine != null && herobrine.m_6084_() && !herobrine.m_213877_()) {
            // Continue watching player
            Player nearestPlayerEntity = level.m_45924_(alex.m_20185_(), alex.m_20186_(), alex.m_20189_(), 64.0, false);
            // If no player is within 64 blocks of the Alex, the previous gaze target stays in
            // place.
            if (nearestPlayerEntity instanceof ServerPlayer nearestPlayer) {
                alex.setForcedGazeTarget(nearestPlayer);
            }
            data.m_128405_(TAG_STALKER_DELAY, 0);
            return;
        }
        alex.clearForcedGazeTarget();
        int delay = data.m_128451_(TAG_STALKER_DELAY) + 1;
        data.m_128405_(TAG_STALKER_DELAY, delay);
        // With a delay of 40, the stalker lasts 40 tick events after its herobrine vanishes, which
        // is shorter than the poppy's 60.
        if (delay >= STALKER_DELAY_TICKS) {
            alex.m_146870_();
        }
    }

    public static boolean isHerobrineModPresent() {
        return MOD_IDS.stream().anyMatch(id -> ModList.get().isLoaded(id));
    }

    public static boolean hasHerobrineNearby(ServerPlayer player, int radius) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (!isHerobrineModPresent()) {
            return false;
        }
        // The search box is the player's bounding box grown by radius on every side, and no entity
        // is excluded from the query.
        return level.m_6249_(
                (Entity) null,
                player.m_20191_().m_82400_(radius),
                HerobrineBridge::isHerobrine
        ).stream().findFirst().isPresent();
    }

    public static ControllerResult tryTriggerNearPlayer(ServerPlayer player, int radius) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }
        if (!isHerobrineModPresent()) {
            return ControllerResult.failure("MOD_MISSING");
        }

        // If several herobrines are in range, the first one returned by the level query is used.
        Entity herobrine = level.m_6249_(
                (Entity) null,
                player.m_20191_().m_82400_(radius),
                HerobrineBridge::isHerobrine
        ).stream().findFirst().orElse(null);
        if (herobrine == null) {
            return ControllerResult.failure("NO_HEROBRINE_NEARBY");
        }
        if (AlexEntityPresence.hasAnyLiveAlex(level.m_7654_())) {
            return ControllerResult.failure("ALEX_ALREADY_PRESENT");
        }

        // The choice is an even random split. A poppy summon may repeat for the same herobrine,
        // while a stalker summon fails with SPAWN_FAILED if that herobrine was already processed.
        if (level.f_46441_.m_188501_() < 0.5f) {
            return summonPoppyAlex(level, herobrine, true) ? ControllerResult.success() : ControllerResult.failure("SPAWN_FAILED");
        } else {
            return summonStalkerAlex(level, herobrine) ? ControllerResult.success() : ControllerResult.failure("SPAWN_FAILED");
        }
    }

    private static BlockPos findNearbySpot(ServerLevel level, BlockPos origin, int minRadius, int maxRadius) {
        // Rings are tried from the smallest radius outward, so the nearest ring that has a valid
        // block wins.
        for (int r = minRadius; r <= maxRadius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only cells on the ring's edge are kept. For r = 3, that is the 7×7 square
                    // minus its 5×5 interior, which gives 24 cells.
                    if (Math.abs(dx) != r && Math.abs(dz) != r) {
                        continue;
                    }

                    // The search stays at the origin's y. Its only vertical leeway is the single
                    // m_7494_ offset tried below.
                    BlockPos pos = origin.m_7918_(dx, 0, dz);
                    if (!level.m_46749_(pos)) {
                        continue;
                    }
                    // Each cell is tested at its own height first, then at the m_7494_ offset,
                    // before the search moves to the next cell.
                    if (canStandHere(level, pos)) {
                        return pos;
                    }
                    if (canStandHere(level, pos.m_7494_())) {
                        return pos.m_7494_();
                    }
                }
            }
        }
        return null;
    }

    private static boolean canStandHere(Level level, BlockPos pos) {
        if (!level.m_46749_(pos)) {
            return false;
        }
        BlockPos below = pos.m_7495_();
        BlockState belowState = level.m_8055_(below);
        // A floor must fail m_60795_ and m_247087_, and its collision shape must not be empty by
        // m_83281_.
        boolean hasFloor = !belowState.m_60795_() && !belowState.m_247087_() && !belowState.m_60812_(level, below).m_83281_();
        if (!hasFloor) {
            return false;
        }
        // Both the position and the block at its m_7494_ offset must pass m_46859_ or have a state
        // that passes m_247087_, which leaves two blocks of room.
        return (level.m_46859_(pos) || level.m_8055_(pos).m_247087_())
                && (level.m_46859_(pos.m_7494_()) || level.m_8055_(pos.m_7494_()).m_247087_());
    }
}
