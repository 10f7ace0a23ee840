package com.example.alexhorror.integration;

import com.example.alexhorror.ControllerResult;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Bridge для мода "Whispering Spirits"
 * Спавнит Whispering Spirit в открытых местах в радиусе 16 блоков от игрока
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class WhisperingSpiritsBridge {

    private static final String MOD_ID = "whispering_spirits";
    private static final ResourceLocation SPIRIT_ID = new ResourceLocation(MOD_ID, "whispering_spirit");
    
    // 20 минут = 24000 тиков (20 минут * 60 секунд * 20 тиков в секунду)
    private static final int CHECK_INTERVAL_TICKS = 24000;
    
    // Шанс спавна: 98% нет, 2% спавн круга (1 из 50)
    private static final float TRIGGER_CHANCE = 0.02f; // 2%
    
    // Количество Whispering Spirit для спавна вокруг игрока
    private static final int SPIRIT_COUNT = 25;
    
    // Радиус окружности вокруг игрока (в блоках) - 16 блоков
    private static final double CIRCLE_RADIUS = 16.0;
    
    private static final int MIN_Y_LEVEL = 50;
    
    // Максимальная глубина поиска земли (сколько блоков вниз искать)
    private static final int MAX_GROUND_SEARCH = 10;
    
    // Дистанция, на которой Whispering Spirits despawn'ятся (в блоках)
    private static final int DESPAWN_DISTANCE = 100; // 100 блоков
    
    // Время между проверками distance despawn (в тиках) - проверяем каждые 100 тиков (5 секунд)
    private static final int DESPAWN_CHECK_INTERVAL = 100;
    
    // Тег для идентификации спавненных спиритов
    private static final String SPIRIT_TAG = "alexhorror_summoned_spirit";

    private static final int MIN_OPEN_DIRECTIONS = 4;

    private static final double AIR_BLOCK_THRESHOLD = 0.5;

    private static int tickCounter = 0;
    private static int despawnCheckCounter = 0; // Счетчик для проверки despawn

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        MinecraftServer server = event.getServer();
        if (server == null) return;

        // Проверяем наличие мода на каждый тик
        if (!isWhisperingSpiritModPresent()) return;

        // Проверка и despawn дальних Whispering Spirits (каждые 100 тиков = 5 секунд)
        despawnCheckCounter++;
        if (despawnCheckCounter >= DESPAWN_CHECK_INTERVAL) {
            despawnCheckCounter = 0;
            try {
                checkAndDespawnDistantSpirits(server);
            } catch (Exception ignored) {
            }
        }

        // Спавн круга по таймеру
        tickCounter++;
        if (tickCounter < CHECK_INTERVAL_TICKS) return;
        tickCounter = 0;

        ServerLevel overworld = server.m_129783_();
        if (overworld.f_46441_.m_188501_() > TRIGGER_CHANCE) {
            return;
        }

        // Получаем всех игроков на сервере
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        if (players.isEmpty()) return;

        // Создаем список валидных игроков
        List<ServerPlayer> validPlayers = new ArrayList<>();
        for (ServerPlayer player : players) {
            if (canTriggerForPlayer(player)) {
                ServerLevel playerLevel = (ServerLevel) player.m_9236_();
                if (playerLevel.m_46472_().equals(Level.f_46428_)) {
                    validPlayers.add(player);
                }
            }
        }

        if (validPlayers.isEmpty()) return;

        // Выбираем случайного игрока
        ServerPlayer target = validPlayers.get(overworld.f_46441_.m_188503_(validPlayers.size()));
        
        // Триггерим спавн вокруг выбранного игрока
        try {
            triggerSpiritCircle(target);
        } catch (Exception ignored) {
        }
    }

    /**
     * Проверяет все Whispering Spirits и despawn'ит тех, которые находятся 100+ блоков от всех игроков
     */
    private static void checkAndDespawnDistantSpirits(MinecraftServer server) {
        for (ServerLevel level : server.m_129785_()) {
            List<Entity> spiritsToRemove = new ArrayList<>();
            
            // Проверяем все сущности в мире
            for (Entity entity : level.m_8583_()) {
                if (entity == null) continue;
                
                // Проверяем, является ли сущность спавненным спиритом
                if (!entity.m_19880_().contains(SPIRIT_TAG)) {
                    continue;
                }
                
                // Проверяем расстояние до всех игроков
                boolean playerNearby = false;
                for (ServerPlayer player : level.m_6907_()) {
                    double distanceSq = entity.m_20280_(player);
                    if (distanceSq < DESPAWN_DISTANCE * DESPAWN_DISTANCE) {
                        playerNearby = true;
                        break;
                    }
                }
                
                // Если нет игроков рядом - despawn'им
                if (!playerNearby) {
                    spiritsToRemove.add(entity);
                }
            }
            
            // Удаляем дальних спиритов
            for (Entity spirit : spiritsToRemove) {
                spirit.m_146870_(); // remove()
            }
        }
    }

    /**
     * Проверяет, можно ли триггерить спавн для игрока
     */
    private static boolean canTriggerForPlayer(ServerPlayer player) {
        if (player.m_5833_() || player.m_7500_()) {
            return false;
        }

        if (player == null || player.m_9236_() == null || !(player.m_9236_() instanceof ServerLevel)) {
            return false;
        }

        // Проверка высоты игрока
        BlockPos playerPos = player.m_20183_();
        if (playerPos.m_123342_() < MIN_Y_LEVEL) {
            return false;
        }

        // Не спавним выше 300
        if (playerPos.m_123342_() > 300) {
            return false;
        }

        // Проверка, что чанк игрока загружен
        ServerLevel level = (ServerLevel) player.m_284548_();
        if (!level.m_46749_(playerPos)) {
            return false;
        }
        
        // Проверяем, что игрок находится в открытом месте
        return isInOpenArea(player);
    }

    /**
     * Проверяет, находится ли игрок в открытом месте (не в пещере, лесу, не закрыто деревьями/блоками)
     * Проверяет, что существует достаточно широкое пространство вокруг игрока
     */
    private static boolean isInOpenArea(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.m_284548_();
        BlockPos playerPos = player.m_20183_();
        Vec3 playerEye = player.m_146892_();

        if (!level.m_46749_(playerPos)) {
            return false;
        }

        // Проверяем 8 направлений вокруг игрока
        Vec3[] directions = {
            new Vec3(1, 0, 0),   // восток
            new Vec3(-1, 0, 0),  // запад
            new Vec3(0, 0, 1),   // юг
            new Vec3(0, 0, -1),  // север
            new Vec3(1, 0, 1),   // юго-восток
            new Vec3(-1, 0, 1),  // юго-запад
            new Vec3(1, 0, -1),  // северо-восток
            new Vec3(-1, 0, -1)  // северо-запад
        };

        int openDirections = 0;
        int checkDistance = 12; // Проверяем пространство в радиусе 12 блоков в каждом направлении

        for (Vec3 dir : directions) {
            // Проверяем, есть ли место для макс. расстояния в этом направлении
            Vec3 checkPoint = playerEye.m_82549_(dir.m_82541_().m_82490_(checkDistance));
            BlockPos checkPos = BlockPos.m_274446_(checkPoint);

            // Проверяем загруженность чанка
            if (!level.m_46749_(checkPos)) {
                // Чанк не загружен - пропускаем это направление
                continue;
            }
            
            // Проверяем несколько блоков на пути (i=1..8)
            int airBlocks = 0;
            int totalChecks = 8;
            for (int i = 1; i <= totalChecks; i++) {
                double fraction = (double) i / totalChecks;
                Vec3 intermediatePoint = playerEye.m_82549_(dir.m_82541_().m_82490_(checkDistance * fraction));
                BlockPos intermediatePos = BlockPos.m_274446_(intermediatePoint);

                if (!level.m_46749_(intermediatePos)) {
                    // Чанк не загружен - пропускаем проверку
                    continue;
                }

                try {
                    BlockState blockState = level.m_8055_(intermediatePos);

                    // Проверяем, что это воздух
                    if (blockState.m_60795_()) {
                        airBlocks++;
                    }
                } catch (Exception ignored) {
                }
            }

            // Если хотя бы 50% блоков на пути - воздух, считаем открытым
            if (airBlocks >= totalChecks * 0.5) {
                openDirections++;
            }
        }

        // Игрок должен быть открыт минимум с 4 из 8 направлений
        return openDirections >= 4;
    }

    /**
     * Создает круг из Whispering Spirit вокруг игрока
     * Для каждой точки окружности радиусом 16 блоков ищет землю и спавнит на ней спирита
     */
    public static void triggerSpiritCircle(ServerPlayer player) {
        if (player == null || player.m_9236_() == null || !(player.m_9236_() instanceof ServerLevel)) {
            return;
        }

        ServerLevel level = (ServerLevel) player.m_284548_();

        // Используем registry для получения EntityType
        EntityType<?> spiritType = BuiltInRegistries.f_256780_.m_7745_(SPIRIT_ID);
        if (spiritType == null) return;

        Vec3 playerPos = player.m_20182_();
        BlockPos playerBlockPos = player.m_20183_();

        // Проверяем, загружен ли чанк игрока, пытаемся загрузить или генерировать
        if (!level.m_46749_(playerBlockPos)) {
            try {
                // Пытаемся загрузить или создать чанк
                level.m_46865_(playerBlockPos);
            } catch (Exception ignored) {
                // Если не удалось загрузить, пропускаем
                return;
            }
        }

        int successfulSpawns = 0;

        for (int i = 0; i < SPIRIT_COUNT; i++) {
            // угол
            double angle = (2.0 * Math.PI * i) / SPIRIT_COUNT;

            // смещение внешней окружности от игрока (радиус 16 блоков)
            double offsetX = Math.cos(angle) * CIRCLE_RADIUS;
            double offsetZ = Math.sin(angle) * CIRCLE_RADIUS;

            // Базовая позиция спавна - позиция на окружности вокруг игрока
            BlockPos circlePos = playerBlockPos.m_7918_((int)offsetX, 0, (int)offsetZ);

            // Проверяем, загружен ли круговой чанк, если нет - пытаемся загрузить
            if (!level.m_46749_(circlePos)) {
                try {
                    // Пытаемся загрузить или создать чанк
                    level.m_46865_(circlePos);
                } catch (Exception ignored) {
                    continue; // Пропускаем эту позицию, если не удалось загрузить
                }
            }

            // Ищем землю (блок под воздухом) рядом с точкой на окружности
            BlockPos groundPos = findGroundLevel(level, circlePos);

            if (groundPos == null) {
                // Если не нашли землю, пропускаем эту позицию
                continue;
            }

            // Убеждаемся, что позиция в пределах высот мира
            if (groundPos.m_123342_() < -64 || groundPos.m_123342_() > 320) {
                continue;
            }

            try {
                Entity spirit = spiritType.m_20615_(level);
                if (spirit != null) {
                    // Устанавливаем позицию (спавним на найденной земле)
                    spirit.m_7678_(groundPos.m_123341_() + 0.5, groundPos.m_123342_() + 1.0, groundPos.m_123343_() + 0.5, 0.0f, 0.0f);
                    
                    // Добавляем тег, чтобы отличать спиритов от других источников спавна
                    spirit.m_20049_(SPIRIT_TAG);
                    
                    // Спавним в мире
                    level.m_7967_(spirit);
                    successfulSpawns++;
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Находит уровень земли (твердый блок с воздухом или нетвердым блоком над ним) рядом с базовой позицией:
     * до 10 блоков вниз, затем до 5 блоков вверх
     * Возвращает позицию ПОД воздухом (где можно спавнить сущность)
     */
    private static BlockPos findGroundLevel(ServerLevel level, BlockPos startPos) {
        if (!level.m_46749_(startPos)) {
            // Если не удалось загрузить, возвращаем null
            try {
                level.m_46865_(startPos);
            } catch (Exception e) {
                return null;
            }
        }

        // Сначала проверяем вниз от стартовой позиции (чтобы найти землю если она ниже)
        BlockPos currentPos = startPos;
        for (int i = 0; i < MAX_GROUND_SEARCH; i++) {
            // Убеждаемся, что текущий чанк загружен
            if (!level.m_46749_(currentPos)) {
                try {
                    level.m_46865_(currentPos);
                } catch (Exception e) {
                    // Если не удалось загрузить, возвращаем null
                    return null;
                }
            }

            try {
                BlockState blockBelow = level.m_8055_(currentPos);
                BlockState blockAbove = level.m_8055_(currentPos.m_7494_());

                // Ищем позицию, где ПОД нами блок (можно спавнить), а НАД нами воздух (не стена)
                if (!blockBelow.m_60795_() && blockBelow.m_60804_(level, currentPos) && 
                    (blockAbove.m_60795_() || !blockAbove.m_60804_(level, currentPos.m_7494_()))) {
                    // Found ground - блок под нами твердый, над нами воздух или мягкий блок
                    return currentPos;
                }
            } catch (Exception ignored) {
            }

            // Спускаемся вниз, проверяя каждый блок
            currentPos = currentPos.m_7495_();
        }

        // Если не нашли землю вниз, ищем вверх от стартовой позиции (максимум 5 блоков вверх)
        currentPos = startPos;
        for (int i = 0; i < 5; i++) {
            currentPos = currentPos.m_7494_();
            
            // Убеждаемся, что текущий чанк загружен
            if (!level.m_46749_(currentPos)) {
                try {
                    level.m_46865_(currentPos);
                } catch (Exception e) {
                    // Если не удалось загрузить, возвращаем null
                    return null;
                }
            }

            try {
                BlockState blockBelow = level.m_8055_(currentPos);
                BlockState blockAbove = level.m_8055_(currentPos.m_7494_());

                // Проверяем валидность позиции для спавна
                if (!blockBelow.m_60795_() && blockBelow.m_60804_(level, currentPos) && 
                    (blockAbove.m_60795_() || !blockAbove.m_60804_(level, currentPos.m_7494_()))) {
                    return currentPos;
                }
            } catch (Exception ignored) {
            }
        }

        // Если совсем не нашли подходящий уровень, возвращаем null
        return null;
    }

    public static boolean isWhisperingSpiritModPresent() {
        return ModList.get().isLoaded(MOD_ID);
    }

    /**
     * Принудительный триггер для тестирования - спавнит круг в радиусе 16 блоков вокруг игрока
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (!isWhisperingSpiritModPresent()) {
            return ControllerResult.failure("MOD_MISSING");
        }

        if (player == null || !(player.m_9236_() instanceof ServerLevel)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }

        // Проверяем условия для конкретного игрока (как с обычным спавном)
        if (!canTriggerForPlayer(player)) {
            return ControllerResult.failure("CONDITIONS_NOT_MET");
        }

        triggerSpiritCircle(player);
        return ControllerResult.success();
    }
}
