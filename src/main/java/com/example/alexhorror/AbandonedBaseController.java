/*
 * Watches where players sleep. Once a recorded sleeping spot has gone unused long enough while
 * every player is far away, it turns that spot into a haunted scene, one time per saved world.
 * Sleep events store bed positions and the day number through PlayerDataStorage, and skip beds
 * that look like part of a village. A throttled server-tick check reads those records, picks one
 * qualifying base at random, sets a persisted one-shot flag and calls hauntBase. Haunting scans
 * the floor around the bed and prefers roofed, walled spots, then places soul fires, a warning
 * sign and a head for each stored player, in that order.
 */
package com.example.alexhorror;

import com.example.alexhorror.sign.SignTextWriter;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class AbandonedBaseController {

    // ===================== CONFIG =====================

    private static final long ABANDONED_DAYS_REQUIRED = 20L;

    /**
     * Compared against the straight-line distance on X and Z only; height difference is ignored.
     */
    private static final int MIN_DISTANCE_XZ = 110; // минимальная дистанция игроков до базы по XZ

    /**
     * Radius of the circular column scan in scanFloorBlocks, counted in blocks on X and Z from the
     * bed.
     */
    private static final int FLOOR_SCAN_RADIUS = 12;
    /**
     * A candidate whose scan finds fewer spots than this is skipped as demolished, unless checks
     * are bypassed.
     */
    private static final int MIN_FLOOR_BLOCKS = 10; // если меньше — считаем “база разрушена”

    /**
     * Multiplied by the floor count and truncated, then clamped to the limits below; for example
     * 60 floor spots give 12 fires.
     */
    private static final float SOUL_FIRE_RATIO = 0.20f; // 20% бывших пола
    private static final int MIN_SOUL_FIRES = 3; // минимум огней
    private static final int MAX_SOUL_FIRES = 20; // максимум огней

    /**
     * Server ticks between qualification checks in onServerTick.
     */
    private static final int CHECK_INTERVAL = 200;

    /**
     * Half-width on X and Z of the cube scanned around a bed for the block isNearVillage treats as
     * a village marker, with 16 blocks up and down.
     */
    private static final int VILLAGE_BELL_RADIUS = 64;
    /**
     * Villagers are counted in a box this far out on X and Z and 16 blocks vertically.
     */
    private static final int VILLAGER_CLUSTER_RADIUS = 40;
    private static final int CLUSTER_BED_RADIUS = 32;
    /**
     * Both thresholds must be met together for the villager cluster to count as a village.
     */
    private static final int MIN_CLUSTER_VILLAGERS = 3;
    private static final int MIN_CLUSTER_BEDS = 6;

    /**
     * Skulls land on offsets from -4 to 4 on X and Z around the center.
     */
    private static final int SKULL_SCATTER_RADIUS = 4;

    // Доля soul fire, которую пытаемся поставить на открытом воздухе (если есть такие места)
    private static final float OUTDOOR_FIRE_TARGET_RATIO = 0.40f;

    // “Закрытость” (дом): чем выше — тем “комнаты/замкнутость” важнее
    private static final int INDOOR_MIN_ENCLOSURE = 2; // минимум сколько сторон должны быть закрыты (0..4)
    /**
     * hasNearbyRoof checks from 2 up to this many blocks above the space over the floor.
     */
    private static final int INDOOR_MAX_ROOF_DISTANCE = 4; // поиск потолка выше пола

    // ===================== STATE =====================

    private static class State extends SavedData {
        /**
         * One-shot flag: once true, onServerTick returns at once and no further haunting happens
         * through the tick path for this save.
         */
        boolean triggered = false;
        /**
         * Stored as int game time and compared against the level's game time cast to int.
         */
        int nextCheckTick = 0;

        /**
         * Writes both fields under the same keys that load reads back.
         */
        @Override
        public @NotNull CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128379_("triggered", triggered);
            tag.m_128405_("nextCheckTick", nextCheckTick);
            return tag;
        }

        /**
         * Factory passed to the saved-data lookup so a stored tag is rebuilt into a State.
         */
        static State load(CompoundTag tag) {
            State s = new State();
            s.triggered = tag.m_128471_("triggered");
            s.nextCheckTick = tag.m_128451_("nextCheckTick");
            return s;
        }
    }

    /**
     * Loads the State under this key through State::load, or creates one with State::new, so both
     * fields start at false and 0 on a new world.
     */
    private static State getState(ServerLevel level) {
        return level.m_8895_().m_164861_(State::load, State::new, "alexhorror_abandoned_base");
    }

    // ===================== EVENTS =====================

    @SubscribeEvent
    public static void onPlayerSleep(PlayerSleepInBedEvent event) {
        // Only server-side players in a server level are recorded; other cases return here.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        BlockPos bedPos = event.getPos();
        // The bed position must pass the same level guard that every block read in this class uses
        // before anything around it is scanned.
        if (!level.m_46749_(bedPos)) return;

        // стартовые деревни не считаем базой
        if (isNearVillage(level, bedPos)) {
            AlexHorrorMod.LOGGER.debug("[AbandonedBase] Ignoring village bed at {} for {}",
                    bedPos, player.m_7755_().getString());
            return;
        }

        // Day number is level time divided by 24000 ticks; for example 1,250,000 ticks gives day
        // 52, and this is the day stored against the bed.
        long currentDay = level.m_46468_() / 24000L;

        // This record is what findQualifyingBase later reads back as sleepLocations and
        // sleepLocationLastDay.
        PlayerDataStorage.get(level).recordSleep(player.m_20148_(), bedPos, currentDay);

        AlexHorrorMod.LOGGER.debug("[AbandonedBase] Recorded sleep for {} at {}",
                player.m_7755_().getString(), bedPos);
    }

    /**
     * Runs at the end of every server tick but does the real work at most once every
     * CHECK_INTERVAL ticks, and never again once a haunt has been triggered.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        MinecraftServer server = event.getServer();
        if (server == null) return;

        // The flag and schedule live in this one level's saved data, so a single State serves the
        // whole server.
        ServerLevel level = server.m_129783_();
        State state = getState(level);

        if (state.triggered) return;

        int gameTime = (int) level.m_46467_();
        if (gameTime < state.nextCheckTick) return;

        // The next check time is advanced and saved before the player and base checks, so a check
        // with no players or no qualifying base still waits the full interval; a check at tick
        // 4000 schedules the next at 4200.
        state.nextCheckTick = gameTime + CHECK_INTERVAL;
        state.m_77762_();

        long currentDay = level.m_46468_() / 24000L;
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        // With nobody online there is no distance to test, so nothing is chosen.
        if (players.isEmpty()) return;

        // Passing false applies every test: age, distance and floor size.
        BlockPos targetBase = findQualifyingBase(level, players, currentDay, false);
        if (targetBase == null) return;

        // The flag is set and saved before hauntBase runs, so the haunt happens once even if
        // placing blocks later stops partway.
        state.triggered = true;
        state.m_77762_();

        AlexHorrorMod.LOGGER.info("[AbandonedBase] Haunting triggered at {}", targetBase);
        hauntBase(level, targetBase);
    }

    // ===================== LOGIC =====================

    @Nullable
    private static BlockPos findQualifyingBase(ServerLevel level,
                                               List<ServerPlayer> players,
                                               long currentDay,
                                               boolean bypassChecks) {
        // Collects at most one candidate base per stored player, then picks one at random;
        // bypassChecks skips the age, distance and floor-size tests but the floor scan still runs.
        PlayerDataStorage storage = PlayerDataStorage.get(level);
        List<PlayerDataStorage.PlayerData> allData = storage.getAllPlayers();

        List<BlockPos> candidates = new ArrayList<>();

        for (PlayerDataStorage.PlayerData data : allData) {
            if (data.sleepLocations == null || data.sleepLocations.isEmpty()) continue;

            // Sleep locations are walked in stored order, and the first one that passes every test
            // is taken for that player.
            for (int i = 0; i < data.sleepLocations.size(); i++) {
                BlockPos sleepPos = data.sleepLocations.get(i);

                if (!bypassChecks) {
                    long lastSleepDay = getSleepLastDay(data, i);
                    // Sleep spots with no known last day are never eligible when checks are on.
                    if (lastSleepDay < 0) continue;

                    long daysAbandoned = currentDay - lastSleepDay;
                    // Example: last slept on day 30, now day 49 gives 19 days, which is under 20
                    // and skipped; day 50 qualifies.
                    if (daysAbandoned < ABANDONED_DAYS_REQUIRED) continue;
                }

                if (!bypassChecks && !areAllPlayersFarFrom(players, sleepPos)) continue;

                // “не снесена”: ловим чанки и считаем пол
                forceLoadChunksAround(level, sleepPos, 14);

                // Chunks around the bed are requested before scanning so the block reads see the
                // base; the floor count is the test that the base still stands.
                List<BlockPos> floor = scanFloorBlocks(level, sleepPos);
                if (!bypassChecks && floor.size() < MIN_FLOOR_BLOCKS) {
                    AlexHorrorMod.LOGGER.debug("[AbandonedBase] Skipping demolished base at {} (floorBlocks={})",
                            sleepPos, floor.size());
                    continue;
                }

                candidates.add(sleepPos);
                // Stops after the first qualifying spot, so a player with several old beds adds
                // only one entry to the random draw.
                break; // с игрока берём только одну базу
            }
        }

        if (candidates.isEmpty()) return null;
        // Uniform pick among candidates using the level's own random source; an empty list already
        // returned null above.
        return candidates.get(level.f_46441_.m_188503_(candidates.size()));
    }

    /**
     * День последнего сна для точки с индексом index, или -1, если он неизвестен.
     */
    private static long getSleepLastDay(PlayerDataStorage.PlayerData data, int index) {
        // Both lists are matched by index, so a missing list, a shorter list or a null entry all
        // map to -1 and make that sleep spot ineligible.
        if (data.sleepLocationLastDay == null) return -1;
        if (index < 0 || index >= data.sleepLocationLastDay.size()) return -1;
        Long v = data.sleepLocationLastDay.get(index);
        return v != null ? v : -1;
    }

    /**
     * Any counted player within MIN_DISTANCE_XZ on X and Z blocks the base; players for whom
     * m_5833_ is true are skipped. Example: dx = 100, dz = 50 gives about 111.8, which is far
     * enough.
     */
    private static boolean areAllPlayersFarFrom(List<ServerPlayer> players, BlockPos basePos) {
        for (ServerPlayer player : players) {
            if (player.m_5833_()) continue;

            int dx = player.m_20183_().m_123341_() - basePos.m_123341_();
            int dz = player.m_20183_().m_123343_() - basePos.m_123343_();
            double dist2D = Math.sqrt(dx * dx + dz * dz);
            if (dist2D < MIN_DISTANCE_XZ) return false;
        }
        return true;
    }

    private static void hauntBase(ServerLevel level, BlockPos bedPos) {
        forceLoadChunksAround(level, bedPos, 14);

        // Floor spots are scanned again here instead of reusing the candidate scan, so the haunt
        // works from the world as it is at this moment.
        List<BlockPos> floorBlocks = scanFloorBlocks(level, bedPos);
        if (floorBlocks.isEmpty()) {
            AlexHorrorMod.LOGGER.warn("[AbandonedBase] No floor blocks at {}, aborting haunt.", bedPos);
            return;
        }

        // Индоор-приоритет для центра, знака и черепов
        List<BlockPos> indoorPreferred = selectIndoorPreferred(level, floorBlocks);
        // The center comes from indoor spots when there are any, otherwise from every floor spot.
        List<BlockPos> centerPool = indoorPreferred.isEmpty() ? floorBlocks : indoorPreferred;

        double avgX = centerPool.stream().mapToInt(Vec3i::m_123341_).average().orElse(bedPos.m_123341_());
        double avgY = centerPool.stream().mapToInt(Vec3i::m_123342_).average().orElse(bedPos.m_123342_() - 1);
        double avgZ = centerPool.stream().mapToInt(Vec3i::m_123343_).average().orElse(bedPos.m_123343_());

        // Averages are truncated toward zero by the int casts and lifted one block above the
        // floor; for example floor X values 10, 11 and 13 average 11.33 and give X 11.
        BlockPos center = new BlockPos((int) avgX, (int) avgY + 1, (int) avgZ);

        // Fires go first, so the sign and skull searches that follow meet fire spots as occupied
        // blocks and pass over them.
        placeSoulFires(level, floorBlocks, indoorPreferred);
        placeSign(level, center, indoorPreferred);
        placePlayerSkulls(level, center, indoorPreferred);

        AlexHorrorMod.LOGGER.info("[AbandonedBase] Haunt complete. center={} floorBlocks={} indoorPreferred={}",
                center, floorBlocks.size(), indoorPreferred.size());
    }

    /**
     * SoulFire 20% от floorBlocks.
     * Пытаемся распределить: indoor первым, остальное — fallback.
     * Если indoor нет (всё снаружи) — размещаем на floorBlocks.
     */
    private static void placeSoulFires(ServerLevel level, List<BlockPos> floorBlocks, List<BlockPos> indoorPreferred) {
        // Clamped count: 5 floor spots give 1, which is raised to 3; 200 give 40, which is cut to
        // 20. The indoor pass, then the outdoor pass, then a fallback over all floor spots work
        // toward this count until it is reached or places run out.
        int fireCount = Math.max(MIN_SOUL_FIRES, Math.min(MAX_SOUL_FIRES, (int) (floorBlocks.size() * SOUL_FIRE_RATIO)));

        // Делим пулы: indoor vs outdoor
        List<BlockPos> indoorPool = indoorPreferred.isEmpty() ? floorBlocks : indoorPreferred;
        List<BlockPos> outdoorPool = new ArrayList<>();
        if (!indoorPreferred.isEmpty()) {
            Set<BlockPos> indoorSet = new HashSet<>(indoorPreferred);
            for (BlockPos p : floorBlocks) {
                if (!indoorSet.contains(p)) outdoorPool.add(p);
            }
        }

        // Seeding from game time, with offsets 19 and 37 for the other shuffles, gives each pass
        // its own order that repeats for the same tick.
        Random rand = new Random(level.m_46467_()); // детерминированно по времени

        // Мешаем отдельно
        List<BlockPos> shuffledIndoor = new ArrayList<>(indoorPool);
        Collections.shuffle(shuffledIndoor, rand);

        List<BlockPos> shuffledOutdoor = new ArrayList<>(outdoorPool);
        Collections.shuffle(shuffledOutdoor, new Random(level.m_46467_() + 19));

        // Example: 12 fires with some outdoor spots gives round(4.8) = 5 outdoor and 7 indoor;
        // with no outdoor spots all 12 are indoor.
        int outdoorTarget = outdoorPool.isEmpty() ? 0 : Math.round(fireCount * OUTDOOR_FIRE_TARGET_RATIO);
        int indoorTarget = fireCount - outdoorTarget;

        int placed = 0;
        int placedIndoor = 0;
        int placedOutdoor = 0;

        // Сначала indoor
        for (BlockPos floor : shuffledIndoor) {
            if (placed >= fireCount || placedIndoor >= indoorTarget) break;
            if (!tryPlaceSoulFire(level, floor)) continue;
            placed++;
            placedIndoor++;
        }

        // Потом outdoor (если мест хватит)
        for (BlockPos floor : shuffledOutdoor) {
            if (placed >= fireCount || placedOutdoor >= outdoorTarget) break;
            if (!tryPlaceSoulFire(level, floor)) continue;
            placed++;
            placedOutdoor++;
        }

        // Если не добрали (например мало outdoor-мест или outdoor почти нет), добиваем из всего floorBlocks
        if (placed < fireCount) {
            // Runs only when the first two passes fell short, for instance when fewer outdoor
            // spots passed the checks than the outdoor target.
            List<BlockPos> fallback = new ArrayList<>(floorBlocks);
            Collections.shuffle(fallback, new Random(level.m_46467_() + 37));
            for (BlockPos floor : fallback) {
                if (placed >= fireCount) break;
                if (!tryPlaceSoulFire(level, floor)) continue;
                placed++;
            }
        }

        AlexHorrorMod.LOGGER.debug("[AbandonedBase] Placed {} soul fires (indoorTarget={}, outdoorTarget={}).",
                placed, indoorTarget, outdoorTarget);
    }

    /**
     * Each position is checked again against the live world, then the floor block and the block
     * above are both replaced with flag 3; on a failed check it returns false and changes nothing.
     */
    private static boolean tryPlaceSoulFire(ServerLevel level, BlockPos floorBlock) {
        if (!level.m_46749_(floorBlock)) return false;

        BlockState floorState = level.m_8055_(floorBlock);
        BlockPos above = floorBlock.m_7494_();
        if (!level.m_46749_(above)) return false;

        BlockState aboveState = level.m_8055_(above);
        if (!isSafeSoulFireFloor(level, floorBlock, floorState, aboveState)) return false;

        level.m_7731_(floorBlock, Blocks.f_50135_.m_49966_(), 3);
        level.m_7731_(above, Blocks.f_50084_.m_49966_(), 3);
        return true;
    }

    /**
     * A fire spot needs a non-air block that passes the m_60804_ test and is not a protected base
     * block, with air directly above it.
     */
    private static boolean isSafeSoulFireFloor(ServerLevel level, BlockPos floorPos,
                                               BlockState floorState, BlockState aboveState) {
        if (floorState.m_60795_()) return false;
        if (!floorState.m_60804_(level, floorPos)) return false;
        if (isProtectedBaseBlock(level, floorPos, floorState)) return false;
        return aboveState.m_60795_();
    }

    /**
     * Same support test as isSafeSoulFireFloor without the air-above rule; signs and skulls use
     * it.
     */
    private static boolean isSafeDecorSupport(ServerLevel level, BlockPos floorPos, BlockState floorState) {
        if (floorState.m_60795_()) return false;
        if (!floorState.m_60804_(level, floorPos)) return false;
        return !isProtectedBaseBlock(level, floorPos, floorState);
    }

    /**
     * Keeps fires and decorations from replacing anything with a block entity, anything in the bed
     * tag, any of the listed blocks, or anything whose m_60800_ value is negative.
     */
    private static boolean isProtectedBaseBlock(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.m_60795_()) return false;
        if (state.m_155947_()) return true;
        if (state.m_204336_(BlockTags.f_13038_)) return true;

        if (state.m_60713_(Blocks.f_50091_)
                || state.m_60713_(Blocks.f_50621_)
                || state.m_60713_(Blocks.f_50622_)
                || state.m_60713_(Blocks.f_50625_)
                || state.m_60713_(Blocks.f_50679_)
                || state.m_60713_(Blocks.f_50617_)
                || state.m_60713_(Blocks.f_50623_)
                || state.m_60713_(Blocks.f_50322_)
                || state.m_60713_(Blocks.f_50323_)
                || state.m_60713_(Blocks.f_50324_)) {
            return true;
        }

        return state.m_60800_(level, pos) < 0.0f;
    }

    /**
     * Знак:
     * - ecologics:flowering_azalea_sign если доступен
     * - поставить в воздухе над indoor-полом (если есть indoorPreferred)
     * - если indoor нет — рядом с центром
     */
    private static void placeSign(ServerLevel level, BlockPos center, List<BlockPos> indoorPreferred) {
        // Finds a spot first and gives up with a warning when there is none; the text is written
        // one tick later, not right after placement.
        BlockPos signPos = findSignPosition(level, center, indoorPreferred);
        if (signPos == null) {
            AlexHorrorMod.LOGGER.warn("[AbandonedBase] Could not find a valid sign position near {}.", center);
            return;
        }

        Registry<Block> blockRegistry = level.m_9598_().m_175515_(Registries.f_256747_);
        // Looked up by registry name; an absent entry yields the orElse default, which the check
        // below replaces.
        Block signBlock = blockRegistry.m_6612_(new ResourceLocation("ecologics", "flowering_azalea_sign"))
                .orElse(Blocks.f_50016_);
        // The looked-up block is used only when it is registered and is a StandingSignBlock, since
        // the rotation property set below belongs to that class; otherwise the fallback sign block
        // is used.
        if (signBlock == Blocks.f_50016_ || !(signBlock instanceof StandingSignBlock)) {
            signBlock = Blocks.f_50095_;
        }

        BlockState signState = signBlock.m_49966_().m_61124_(StandingSignBlock.f_56987_, 0);
        level.m_7731_(signPos, signState, 3);

        BlockPos finalPos = signPos.m_7949_();
        BlockState finalState = signState;
        // The task is queued for the server's current tick count plus one, and writeSignText
        // checks that a sign block entity exists at that point.
        level.m_7654_().m_6937_(new TickTask(
                level.m_7654_().m_129921_() + 1,
                () -> writeSignText(level, finalPos, finalState)
        ));

        AlexHorrorMod.LOGGER.debug("[AbandonedBase] Sign placed at {}.", signPos);
    }

    /**
     * Both lines get the same style and go to SignTextWriter with the placed state so the text is
     * stored and synced; a missing sign entity is only logged.
     */
    private static void writeSignText(ServerLevel level, BlockPos pos, BlockState state) {
        if (level.m_7702_(pos) instanceof SignBlockEntity sign) {
            Component leave = Component.m_237113_("LEAVE").m_130938_(style -> style.m_178520_(0xFF0000));
            Component now = Component.m_237113_("NOW").m_130938_(style -> style.m_178520_(0xFF0000));
            SignTextWriter.setLinesAndSync(level, pos, state, sign, leave, now);
        } else {
            AlexHorrorMod.LOGGER.warn("[AbandonedBase] No SignBlockEntity at {} for sign text.", pos);
        }
    }

    /**
     * Indoor spots are tried in scan order, one and then two blocks above the floor; only after
     * all of them fail does the search move to rings around the center.
     */
    @Nullable
    private static BlockPos findSignPosition(ServerLevel level, BlockPos center, List<BlockPos> indoorPreferred) {
        // 1) Indoor: первый floor + 1, потом +2 (в воздухе)
        for (BlockPos floor : indoorPreferred) {
            BlockPos p1 = floor.m_7494_();
            if (isValidSignPos(level, p1)) return p1;
            BlockPos p2 = p1.m_7494_();
            if (isValidSignPos(level, p2)) return p2;
        }

        // 2) Fallback: вокруг центра на уровне пола
        int[] yOffsets = {0, -1, 1, -2, 2};
        for (int r = 0; r <= 12; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Inner cells of each square were already visited at a smaller radius, so only
                    // the ring's border is checked; at r = 2 that is 16 cells, and at r = 0 only
                    // the center.
                    if (r > 0 && Math.abs(dx) != r && Math.abs(dz) != r) continue;

                    // Heights are tried nearest first, alternating below and above, and each also
                    // tries one block higher before moving on.
                    for (int yOffset : yOffsets) {
                        BlockPos candidate = new BlockPos(
                                center.m_123341_() + dx,
                                center.m_123342_() + yOffset,
                                center.m_123343_() + dz
                        );
                        if (isValidSignPos(level, candidate)) return candidate;
                        // + пробуем чуть выше, если низ занят/опора не подходит
                        if (isValidSignPos(level, candidate.m_7494_())) return candidate.m_7494_();
                    }
                }
            }
        }
        return null;
    }

    /**
     * A valid spot is air, has air above it, and stands on a block that passes isSafeDecorSupport.
     */
    private static boolean isValidSignPos(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos)) return false;

        // Плюс ещё минимальный sanity Y
        if (pos.m_123342_() < -64 || pos.m_123342_() > 319) return false;

        // Y outside -64 to 319 inclusive was already rejected, so these three reads stay inside
        // those heights plus one on each side.
        BlockState atState = level.m_8055_(pos);
        BlockState belowState = level.m_8055_(pos.m_7495_());
        BlockState aboveState = level.m_8055_(pos.m_7494_());

        boolean canPlace = atState.m_60795_();
        boolean hasFloor = isSafeDecorSupport(level, pos.m_7495_(), belowState);
        boolean hasRoom = aboveState.m_60795_();

        return canPlace && hasFloor && hasRoom;
    }

    /**
     * Places one head for every stored player, not just those online, and skips a player when no
     * free spot is found; usedPositions stops two heads sharing a spot.
     */
    private static void placePlayerSkulls(ServerLevel level, BlockPos center, List<BlockPos> indoorPreferred) {
        PlayerDataStorage storage = PlayerDataStorage.get(level);
        List<PlayerDataStorage.PlayerData> allPlayers = storage.getAllPlayers();
        if (allPlayers.isEmpty()) return;

        Random rand = new Random(level.m_46467_() + 7);
        Set<BlockPos> usedPositions = new HashSet<>();

        int preferredY = center.m_123342_();
        if (!indoorPreferred.isEmpty()) {
            // средняя высота indoor-этажа + 1
            preferredY = indoorPreferred.stream().mapToInt(Vec3i::m_123342_).sum() / indoorPreferred.size();
            // Integer division truncates the average; for example indoor heights 64, 64 and 65 sum
            // to 193, divide to 64, then become 65.
            preferredY += 1;
        }

        for (PlayerDataStorage.PlayerData data : allPlayers) {
            // The same Random and used set carry across players, so each search continues the
            // seeded sequence and sees earlier heads.
            BlockPos skullPos = findSkullPosition(level, center, preferredY, rand, usedPositions);
            if (skullPos == null) {
                AlexHorrorMod.LOGGER.debug("[AbandonedBase] Could not find skull position for {}.", data.name);
                continue;
            }

            usedPositions.add(skullPos);
            placeSkull(level, skullPos, data, rand);
        }
    }

    /**
     * Makes up to 25 random tries in the square from -4 to 4 around the center; a try is accepted
     * only if the found spot is unused, is air and has safe support.
     */
    @Nullable
    private static BlockPos findSkullPosition(ServerLevel level,
                                              BlockPos center,
                                              int preferredY,
                                              Random rand,
                                              Set<BlockPos> used) {
        for (int i = 0; i < 25; i++) {
            int dx = rand.nextInt(SKULL_SCATTER_RADIUS * 2 + 1) - SKULL_SCATTER_RADIUS;
            int dz = rand.nextInt(SKULL_SCATTER_RADIUS * 2 + 1) - SKULL_SCATTER_RADIUS;

            // Стараемся ставить ВНУТРИ: ищем поверхность пола рядом с preferredY
            BlockPos candidate = new BlockPos(center.m_123341_() + dx, preferredY, center.m_123343_() + dz);
            // The ground search starts at preferredY, not at the center's own height.
            BlockPos found = findGroundAt(level, candidate, preferredY);
            if (found == null) continue;
            if (used.contains(found)) continue;
            if (!level.m_46749_(found)) continue;

            BlockState atState = level.m_8055_(found);
            BlockState belowState = level.m_8055_(found.m_7495_());
            if (!atState.m_60795_()) continue;
            if (!isSafeDecorSupport(level, found.m_7495_(), belowState)) continue;

            return found;
        }
        return null;
    }

    /**
     * Searches down from pos first, then up, and returns the first air spot on safe support within
     * 4 blocks of preferredY. With pos at preferredY, as findSkullPosition passes it, dy = -5
     * lands 5 away and is skipped, so the lowest spot tried is preferredY - 4.
     */
    @Nullable
    private static BlockPos findGroundAt(ServerLevel level, BlockPos pos, int preferredY) {
        // ищем пол сначала вниз (до 5 блоков), потом вверх (до 3), не дальше 4 от preferredY
        for (int dy = 0; dy >= -5; dy--) {
            BlockPos check = pos.m_7918_(0, dy, 0);
            if (!level.m_46749_(check) || !level.m_46749_(check.m_7495_())) continue;

            // ограничим “своей” зоной вокруг preferredY
            if (Math.abs(check.m_123342_() - preferredY) > 4) continue;

            BlockState atState = level.m_8055_(check);
            BlockState belowState = level.m_8055_(check.m_7495_());
            if (!atState.m_60795_()) continue;
            if (isSafeDecorSupport(level, check.m_7495_(), belowState)) return check;
        }

        for (int dy = 1; dy <= 3; dy++) {
            BlockPos check = pos.m_7918_(0, dy, 0);
            if (!level.m_46749_(check) || !level.m_46749_(check.m_7495_())) continue;
            if (Math.abs(check.m_123342_() - preferredY) > 4) continue;

            BlockState atState = level.m_8055_(check);
            BlockState belowState = level.m_8055_(check.m_7495_());
            if (!atState.m_60795_()) continue;
            if (isSafeDecorSupport(level, check.m_7495_(), belowState)) return check;
        }
        return null;
    }

    private static void placeSkull(ServerLevel level,
                                   BlockPos pos,
                                   PlayerDataStorage.PlayerData data,
                                   Random rand) {
        // The helper gets the first chance, with its own random rotation from 0 to 15; only when
        // it reports false does the block-and-profile path below run.
        if (PlayerHeadPlacement.placePlayerHead(level, pos, data, rand.nextInt(16))) {
            AlexHorrorMod.LOGGER.debug("[AbandonedBase] Skull placed for {} at {}.", data.name, pos);
            return;
        }

        // A new rotation is drawn here, so the fallback does not reuse the value given to the
        // helper.
        int rotation = rand.nextInt(16);
        BlockState skullState = Blocks.f_50316_.m_49966_().m_61124_(SkullBlock.f_56314_, rotation);

        level.m_7731_(pos, skullState, 3);

        // Without a skull block entity at the spot, the block stays in place with no owner set.
        if (!(level.m_7702_(pos) instanceof SkullBlockEntity skull)) return;

        // An owner profile is attached only when skin texture data is stored; the signature is
        // added only when present, otherwise the property carries the value alone.
        if (data.skinTextureValue != null && !data.skinTextureValue.isEmpty()) {
            GameProfile profile = new GameProfile(data.uuid, data.name);
            if (data.skinTextureSignature != null && !data.skinTextureSignature.isEmpty()) {
                profile.getProperties().put("textures", new com.mojang.authlib.properties.Property(
                        "textures", data.skinTextureValue, data.skinTextureSignature));
            } else {
                profile.getProperties().put("textures", new com.mojang.authlib.properties.Property(
                        "textures", data.skinTextureValue));
            }

            CompoundTag loadTag = new CompoundTag();
            // The profile is written under SkullOwner and loaded into the block entity, which
            // takes its skin from these properties.
            loadTag.m_128365_("SkullOwner", NbtUtils.m_129230_(new CompoundTag(), profile));
            skull.m_142466_(loadTag);
        }

        // Marks the block entity changed and sends a block update with the same old and new state
        // so the head is refreshed.
        skull.m_6596_();
        level.m_7260_(pos, skullState, skullState, 3);

        AlexHorrorMod.LOGGER.debug("[AbandonedBase] Skull placed for {} at {}.", data.name, pos);
    }

    // ===================== SCANS / INDOOR =====================

    /**
     * Возвращает список “пол” блоков вокруг кровати.
     * Учитываются только блоки с воздухом сверху, чтобы не класть огонь в “потолок”.
     */
    private static List<BlockPos> scanFloorBlocks(ServerLevel level, BlockPos bedPos) {
        // Scans a circle of radius 12 around the bed. In each column it tries heights from four
        // below the bed up to one above it, lowest first, and keeps only the first spot that
        // passes isSafeSoulFireFloor, so each column adds at most one entry.
        List<BlockPos> result = new ArrayList<>();
        int floorY = bedPos.m_123342_() - 1;

        for (int dx = -FLOOR_SCAN_RADIUS; dx <= FLOOR_SCAN_RADIUS; dx++) {
            for (int dz = -FLOOR_SCAN_RADIUS; dz <= FLOOR_SCAN_RADIUS; dz++) {
                // Corners outside the circle are dropped; for example dx = 9, dz = 9 gives 162,
                // which is over 144.
                if (dx * dx + dz * dz > FLOOR_SCAN_RADIUS * FLOOR_SCAN_RADIUS) continue;

                for (int dy = -3; dy <= 2; dy++) {
                    BlockPos candidate = new BlockPos(bedPos.m_123341_() + dx, floorY + dy, bedPos.m_123343_() + dz);
                    // Both the spot and the block above must pass the level guard, since the fire
                    // test reads both.
                    if (!level.m_46749_(candidate) || !level.m_46749_(candidate.m_7494_())) continue;

                    BlockState state = level.m_8055_(candidate);
                    BlockState above = level.m_8055_(candidate.m_7494_());

                    if (isSafeSoulFireFloor(level, candidate, state, above)) {
                        result.add(candidate.m_7949_());
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * indoor-предпочтение:
     * - над полом не видно неба
     * - рядом есть “крыша” выше пола в пределах INDOOR_MAX_ROOF_DISTANCE
     * - есть “закрытость” по сторонам (минимум 2 стороны из 4 закрыты)
     */
    private static List<BlockPos> selectIndoorPreferred(ServerLevel level, List<BlockPos> floorBlocks) {
        // Keeps floor spots whose space above fails the m_45527_ test, has at least
        // INDOOR_MIN_ENCLOSURE closed sides and has a roof found by hasNearbyRoof; the result
        // keeps scan order.
        List<BlockPos> indoor = new ArrayList<>();
        for (BlockPos floor : floorBlocks) {
            if (!level.m_46749_(floor) || !level.m_46749_(floor.m_7494_())) continue;

            if (level.m_45527_(floor.m_7494_())) continue;

            int enclosure = horizontalEnclosure(level, floor.m_7494_());
            if (enclosure < INDOOR_MIN_ENCLOSURE) continue;

            if (!hasNearbyRoof(level, floor.m_7494_(), INDOOR_MAX_ROOF_DISTANCE)) continue;

            indoor.add(floor);
        }
        return indoor;
    }

    /**
     * Counts the four horizontal neighbours of the given space that isSideClosed accepts, giving 0
     * to 4.
     */
    private static int horizontalEnclosure(ServerLevel level, BlockPos pos) {
        int enclosed = 0;
        if (isSideClosed(level, pos.m_122012_())) enclosed++;
        if (isSideClosed(level, pos.m_122019_())) enclosed++;
        if (isSideClosed(level, pos.m_122029_())) enclosed++;
        if (isSideClosed(level, pos.m_122024_())) enclosed++;
        return enclosed;
    }

    /**
     * A side counts as closed when it is non-air and passes the m_60804_ test; a position failing
     * the level guard counts as open.
     */
    private static boolean isSideClosed(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos)) return false;
        BlockState state = level.m_8055_(pos);
        return !state.m_60795_() && state.m_60804_(level, pos);
    }

    /**
     * Starts at 2, so the block right above pos is not taken as roof; with pos one above the
     * floor, as selectIndoorPreferred passes it, a roof counts from three to five blocks above the
     * floor.
     */
    private static boolean hasNearbyRoof(ServerLevel level, BlockPos pos, int maxDistance) {
        for (int dy = 2; dy <= maxDistance; dy++) {
            BlockPos check = pos.m_6630_(dy);
            if (!level.m_46749_(check)) continue;

            BlockState roof = level.m_8055_(check);
            if (!roof.m_60795_() && roof.m_60804_(level, check)) return true;
        }
        return false;
    }

    // ===================== VILLAGE PROTECTION =====================

    private static boolean isNearVillage(ServerLevel level, BlockPos bedPos) {
        // Two tests: any marker block within 64 blocks on X and Z and 16 vertically, or at least 3
        // villagers together with at least 6 bed-tag blocks nearby; either one marks the bed as
        // part of a village.
        int step = 1;
        for (int x = -VILLAGE_BELL_RADIUS; x <= VILLAGE_BELL_RADIUS; x += step) {
            for (int z = -VILLAGE_BELL_RADIUS; z <= VILLAGE_BELL_RADIUS; z += step) {
                for (int y = -16; y <= 16; y++) {
                    BlockPos check = bedPos.m_7918_(x, y, z);
                    if (!level.m_46749_(check)) continue;
                    BlockState state = level.m_8055_(check);
                    if (state.m_60713_(Blocks.f_50680_)) return true;
                }
            }
        }

        // The box starts at the bed's block and grows by 40 on X and Z and by 16 on Y.
        AABB searchBox = new AABB(bedPos).m_82377_(VILLAGER_CLUSTER_RADIUS, 16, VILLAGER_CLUSTER_RADIUS);
        int villagerCount = level.m_45976_(Villager.class, searchBox).size();
        if (villagerCount < MIN_CLUSTER_VILLAGERS) return false;

        int nearbyBeds = countNearbyBeds(level, bedPos, CLUSTER_BED_RADIUS);
        if (nearbyBeds >= MIN_CLUSTER_BEDS) {
            AlexHorrorMod.LOGGER.debug("[AbandonedBase] Village cluster detected near {} (villagers={}, beds={})",
                    bedPos, villagerCount, nearbyBeds);
            return true;
        }
        return false;
    }

    /**
     * Samples every second column on X and Z within the radius and every height from -8 to 8, so a
     * radius of 32 reads 33 by 33 columns of 17 blocks each; the count is of matching blocks, not
     * whole beds.
     */
    private static int countNearbyBeds(ServerLevel level, BlockPos center, int radius) {
        int beds = 0;
        int step = 2;
        for (int x = -radius; x <= radius; x += step) {
            for (int z = -radius; z <= radius; z += step) {
                for (int y = -8; y <= 8; y++) {
                    BlockPos check = center.m_7918_(x, y, z);
                    if (!level.m_46749_(check)) continue;
                    BlockState state = level.m_8055_(check);
                    if (state.m_204336_(BlockTags.f_13038_)) beds++;
                }
            }
        }
        return beds;
    }

    // ===================== CHUNK LOADING =====================

    private static void forceLoadChunksAround(ServerLevel level, BlockPos center, int blockRadius) {
        // Block radius becomes chunks as radius >> 4 plus one; the usual 14 gives 1, so a 3 by 3
        // square of chunks around the center's chunk is requested.
        int chunkRadius = (blockRadius >> 4) + 1;
        int centerCX = center.m_123341_() >> 4;
        int centerCZ = center.m_123343_() >> 4;

        for (int cx = centerCX - chunkRadius; cx <= centerCX + chunkRadius; cx++) {
            for (int cz = centerCZ - chunkRadius; cz <= centerCZ + chunkRadius; cz++) {
                level.m_6325_(cx, cz);
            }
        }
    }

    // ===================== DEBUG COMMAND ENTRY =====================

    public static ControllerResult forceTrigger(ServerPlayer player) {
        // Debug entry that haunts the player's current position directly, skipping the age,
        // distance, village and one-shot checks and leaving the saved State untouched.
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            // Returns a failure code string instead of throwing when the player is not in a server
            // level.
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }

        BlockPos debugBase = player.m_20183_();
        AlexHorrorMod.LOGGER.info("[AbandonedBase] Debug force-trigger at {} by {}",
                debugBase, player.m_7755_().getString());

        forceLoadChunksAround(level, debugBase, 14);
        hauntBase(level, debugBase);
        return ControllerResult.success();
    }
}
