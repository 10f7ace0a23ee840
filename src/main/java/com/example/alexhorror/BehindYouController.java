package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.registry.ModSounds;
import com.example.alexhorror.sign.AlexEventObservationService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Контроллер события "Behind you".
 * Шанс срабатывания уменьшается при каждом срабатывании.
 * Условия: под землей, рядом камень, изоляция 32 блока.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class BehindYouController {

    // Проверяем каждые 3000 тиков (2.5 мин)
    private static final int CHECK_INTERVAL_TICKS = 3000;

    // Базовый шанс срабатывания за проверку (в процентах)
    private static final int BASE_CHANCE_PERCENT = 2;

    // Сколько шанса отнимать после срабатывания
    private static final double CHANCE_DECREASE = 0.5;

    // Высота Y, ниже которой считаем что под землей (у поверхности ~63)
    private static final int MIN_UNDERGROUND_Y = 60;

    // Минимальное расстояние спавна позади игрока
    private static final double MIN_SPAWN_DISTANCE = 3.0;
    private static final double MAX_SPAWN_DISTANCE = 5.0;

    // Радиус изоляции в блоках
    private static final double ISOLATION_RADIUS = 32.0;

    // NBT ключи для сохранения данных
    private static final String NBT_BEHIND_CHANCE = "alexhorror_behind_chance";

    // Данные игроков с привязкой к миру
    private static final Map<UUID, PlayerBehindData> playerData = new HashMap<>();
    /**
     * The counter and map are static and shared by all players. The chance outlives logout only
     * through the player's persistent data.
     */
    private static int tickCounter = 0;

    /**
     * The chance belongs to one player and remembers the dimension it applies to.
     */
    private static class PlayerBehindData {
        double chancePercent = BASE_CHANCE_PERCENT;
        String lastWorldId; // Отслеживаем в каком мире были данные

        PlayerBehindData(String worldId) {
            this.lastWorldId = worldId;
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        MinecraftServer server = event.getServer();
        if (server == null) return;
        if (!EventDirector.isAutonomousControllersEnabled()) return;

        // The counter only advances while autonomous controllers are enabled. Once it reaches 3000
        // ticks, all online players are checked in the same tick.
        tickCounter++;
        if (tickCounter < CHECK_INTERVAL_TICKS) {
            return;
        }
        tickCounter = 0;

        // Проверяем всех игроков
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_9236_().f_46443_) continue;
            checkPlayer(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            loadPlayerData(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            savePlayerData(player);
            // Written to persistent data first, then dropped from memory.
            playerData.remove(player.m_20148_());
        }
    }

    private static void checkPlayer(ServerPlayer player) {
        // Не проверяем игроков в креативе или спектаторе
        if (player.m_5833_() || player.m_7500_()) return;

        ServerLevel level = player.m_284548_();
        UUID playerId = player.m_20148_();
        String worldId = level.m_46472_().m_135782_().toString();

        // Получаем или создаем данные для текущего мира
        PlayerBehindData data = playerData.computeIfAbsent(playerId, id -> {
            PlayerBehindData newData = new PlayerBehindData(worldId);
            // Пытаемся загрузить сохраненный процент
            loadPlayerData(player);
            return playerData.getOrDefault(playerId, newData);
        });

        // Если мир изменился, сбрасываем шанс
        if (!worldId.equals(data.lastWorldId)) {
            data.chancePercent = BASE_CHANCE_PERCENT;
            data.lastWorldId = worldId;
        }

        // At 0 the event never fires again for this player until a reset or a dimension change.
        if (data.chancePercent <= 0) return;

        // Проверка условий
        if (!isInCave(player)) return;
        if (!hasNearbyStone(player)) return;
        if (!isPlayerIsolated(player)) return;

        // Если все условия выполнены
        double roll = level.f_46441_.m_188500_() * 100;

        if (roll < data.chancePercent) {
            // Срабатывание! Спавним Алекса позади игрока
            if (!triggerBehindYou(player).success) return;

            // После срабатывания шанс уменьшается
            data.chancePercent -= CHANCE_DECREASE;
            if (data.chancePercent < 0) {
                data.chancePercent = 0;
            }

            savePlayerData(player);
        }
    }

    private static boolean isPlayerIsolated(ServerPlayer player) {
        return AlexWorldContext.isPlayerIsolated(player, ISOLATION_RADIUS);
    }

    private static boolean isInCave(ServerPlayer player) {
        BlockPos pos = player.m_20183_();
        int y = pos.m_123342_();
        Level level = player.m_9236_();

        // Должно быть низко
        if (y >= MIN_UNDERGROUND_Y) {
            return false;
        }

        // Чанк должен быть загружен
        if (!level.m_46749_(pos)) {
            return false;
        }

        // Проверяем крышу над головой
        boolean hasRoof = false;
        // Looks 3 to 10 blocks above the feet. The first loaded block that passes both state
        // checks counts as a roof. Unloaded positions are skipped.
        for (int checkY = y + 3; checkY <= y + 10; checkY++) {
            BlockPos checkPos = new BlockPos(pos.m_123341_(), checkY, pos.m_123343_());
            if (level.m_46749_(checkPos)) {
                BlockState state = level.m_8055_(checkPos);
                if (!state.m_60795_() && !state.m_247087_()) {
                    hasRoof = true;
                    break;
                }
            }
        }

        return hasRoof;
    }

    private static boolean hasNearbyStone(ServerPlayer player) {
        BlockPos pos = player.m_20183_();
        Level level = player.m_9236_();
        int radius = 3;

        // The box is 7 by 4 by 7: one block below the feet up to two above, 196 positions in all.
        for (int x = -radius; x <= radius; x++) {
            for (int y = -1; y <= 2; y++) {
                for (int z = -radius; z <= radius; z++) {
                    BlockPos checkPos = pos.m_7918_(x, y, z);
                    if (level.m_46749_(checkPos)) {
                        BlockState state = level.m_8055_(checkPos);
                        if (state.m_60713_(Blocks.f_50069_) ||
                            state.m_60713_(Blocks.f_152550_) ||
                            state.m_60713_(Blocks.f_50228_) ||
                            state.m_60713_(Blocks.f_50334_) ||
                            state.m_60713_(Blocks.f_50122_) ||
                            state.m_60713_(Blocks.f_152496_)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public static ControllerResult triggerBehindYou(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        Vec3 playerPos = player.m_20182_();

        Vec3 lookDir = player.m_20154_();
        // The Y component is dropped before normalising, so the spawn offset is purely horizontal.
        Vec3 behindDir = new Vec3(-lookDir.f_82479_, 0, -lookDir.f_82481_).m_82541_();

        // The distance is uniform between 3 and 5 blocks.
        double distance = MIN_SPAWN_DISTANCE + (level.f_46441_.m_188500_() * (MAX_SPAWN_DISTANCE - MIN_SPAWN_DISTANCE));

        Vec3 spawnPos = playerPos.m_82549_(behindDir.m_82490_(distance));

        // Ищем позицию спавна рядом по вертикали
        BlockPos spawnBlock = findValidSpawnPos(level, new BlockPos((int)spawnPos.f_82479_, (int)spawnPos.f_82480_, (int)spawnPos.f_82481_));
        // If no standable block is found within ±2, the player's own Y is tried instead.
        if (spawnBlock == null) {
            spawnBlock = new BlockPos((int)spawnPos.f_82479_, (int)playerPos.f_82480_, (int)spawnPos.f_82481_);
        }

        // Проверка что спавн валидный
        if (!isSpawnPositionValid(level, spawnBlock)) {
            return ControllerResult.failure("INVALID_SPAWN");
        }

        if (!SpawnValidation.isSpawnPosValidWithHeadroom(level, spawnBlock)) {
            return ControllerResult.failure("INVALID_SPAWN");
        }

        if (!level.m_46749_(spawnBlock)) {
            level.m_46865_(spawnBlock);
        }

        // Создаем Алекса
        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) {
            return ControllerResult.failure("CREATE_FAILED");
        }

        // Yaw is the player's plus 180, so the spawned entity faces the player's back.
        alex.m_7678_(
            spawnBlock.m_123341_() + 0.5,
            spawnBlock.m_123342_(),
            spawnBlock.m_123343_() + 0.5,
            player.m_146908_() + 180f,
            0f
        );

        alex.setBehindYouMode(player);
        level.m_7967_(alex);

        // Воспроизводим звук сразу
        level.m_6263_(null, alex.m_20185_(), alex.m_20186_(), alex.m_20189_(),
                        ModSounds.ALEX_BEHIND_YOU.get(), SoundSource.HOSTILE, 1.5f, 1.0f);

        // The timestamp uses wall-clock milliseconds, not game ticks.
        AlexEventObservationService.recordBehindYouAudio(player, System.currentTimeMillis());

        return ControllerResult.success();
    }

    private static boolean isSpawnPositionValid(ServerLevel level, BlockPos pos) {
        return SpawnValidation.isStandableSpawnPos(level, pos);
    }

    private static BlockPos findValidSpawnPos(ServerLevel level, BlockPos start) {
        if (!level.m_46749_(start)) {
            level.m_46865_(start);
        }
        // Offsets are tried from -2 up to +2, so the lowest standable block wins.
        for (int dy = -2; dy <= 2; dy++) {
            BlockPos check = start.m_7918_(0, dy, 0);
            if (level.m_46749_(check) && canStandHere(level, check)) {
                return check;
            }
        }
        return null;
    }

    private static boolean canStandHere(Level level, BlockPos pos) {
        if (!level.m_46749_(pos)) return false;

        BlockPos below = pos.m_7495_();
        BlockState belowState = level.m_8055_(below);
        boolean hasFloor = !belowState.m_60795_() && !belowState.m_247087_();
        if (!hasFloor) return false;

        // Needs a solid floor below and room at both the position and the block above it.
        boolean space = (level.m_46859_(pos) || level.m_8055_(pos).m_247087_()) &&
                (level.m_46859_(pos.m_7494_()) || level.m_8055_(pos.m_7494_()).m_247087_());

        return space;
    }

    // ============ СОХРАНЕНИЕ ШАНСА ============

    private static void loadPlayerData(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        if (tag.m_128441_(NBT_BEHIND_CHANCE)) {
            double chance = tag.m_128459_(NBT_BEHIND_CHANCE);
            String worldId = player.m_284548_().m_46472_().m_135782_().toString();
            PlayerBehindData data = new PlayerBehindData(worldId);
            data.chancePercent = chance;
            playerData.put(player.m_20148_(), data);
        }
    }

    private static void savePlayerData(ServerPlayer player) {
        PlayerBehindData data = playerData.get(player.m_20148_());
        if (data != null) {
            CompoundTag tag = player.getPersistentData();
            tag.m_128347_(NBT_BEHIND_CHANCE, data.chancePercent);
            player.getPersistentData().m_128379_("alexhorror_dirty", true);
        }
    }

    /**
     * Принудительно сбросить шанс игрока
     */
    public static void resetPlayerChance(ServerPlayer player) {
        PlayerBehindData data = playerData.get(player.m_20148_());
        if (data != null) {
            data.chancePercent = BASE_CHANCE_PERCENT;
            savePlayerData(player);
        }
    }

    /**
     * Проверить изоляцию игрока
     */
    public static boolean debugIsPlayerIsolated(ServerPlayer player) {
        return isPlayerIsolated(player);
    }

    /**
     * Получить текущий шанс игрока
     */
    public static double getPlayerChance(ServerPlayer player) {
        PlayerBehindData data = playerData.get(player.m_20148_());
        // An unknown player reports the base 2%.
        return data != null ? data.chancePercent : BASE_CHANCE_PERCENT;
    }
}
