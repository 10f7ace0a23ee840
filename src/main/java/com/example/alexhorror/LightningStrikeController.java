package com.example.alexhorror;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Периодически молния бьёт где-то рядом с игроком,
 * а в пещерах слышен только гром сверху.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class LightningStrikeController {

    private static final int CHECK_INTERVAL_TICKS = 12000; // 10 минут
    private static final float TRIGGER_CHANCE = 0.05f;
    private static final int MIN_DISTANCE = 8;
    private static final int MAX_DISTANCE = 24;

    private static int tickCounter = 0;

    // Высота уровня "под землёй" — Ниже этой точки считаем, что игрок в пещере.
    private static final int UNDERGROUND_Y = 60;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        MinecraftServer server = event.getServer();
        if (server == null) return;

        // Check if autonomous controllers are enabled
        if (!com.example.alexhorror.EventDirector.isAutonomousControllersEnabled()) {
            return;
        }

        tickCounter++;
        if (tickCounter < CHECK_INTERVAL_TICKS) return;
        tickCounter = 0;

        ServerLevel overworld = server.overworld();
        float roll = overworld.random.nextFloat();

        if (roll > TRIGGER_CHANCE) return;

        var players = server.getPlayerList().getPlayers();
        if (players.isEmpty()) return;

        // Фильтруем только выживальных игроков в мире overworld
        List<ServerPlayer> validPlayers = new ArrayList<>();
        for (ServerPlayer p : players) {
            if (!p.isSpectator() && !p.isCreative() &&
                p.level().dimension().equals(Level.OVERWORLD)) {
                validPlayers.add(p);
            }
        }

        if (validPlayers.isEmpty()) return;

        ServerPlayer target = validPlayers.get(overworld.random.nextInt(validPlayers.size()));
        try {
            triggerLightningEvent(target);
        } catch (Exception e) {
            // Error during lightning trigger
        }
    }

    public static void triggerLightningEvent(ServerPlayer player) {
        if (player == null || player.level() == null || !(player.level() instanceof ServerLevel level)) {
            return;
        }

        BlockPos playerPos = player.blockPosition();

        // Safety check: verify player is in valid Y range
        if (playerPos.getY() < -64 || playerPos.getY() > 320) {
            return; // Player is outside valid Y range
        }

        // Ensure chunk is loaded
        if (!level.hasChunkAt(playerPos)) {
            // Try to load chunk if not loaded
            try {
                level.getChunk(playerPos);
            } catch (Exception e) {
                return; // Cannot load chunk, skip
            }
        }

        // Если Y ниже условного уровня земли — считаем, что в пещере.
        if (playerPos.getY() < UNDERGROUND_Y) {
            playCaveThunderSounds(player, level);
        } else {
            spawnLightningNearby(player, level);
        }
    }

    private static void playCaveThunderSounds(ServerPlayer player, ServerLevel level) {
        BlockPos playerPos = player.blockPosition();

        // Ensure chunk is loaded
        if (!level.hasChunkAt(playerPos)) {
            try {
                level.getChunk(playerPos);
            } catch (Exception e) {
                return; // Cannot load chunk
            }
        }

        // Получаем уровень поверхности над игроком для определения высоты неба
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                playerPos.getX(), playerPos.getZ());

        // Ensure surface Y is within valid range
        if (surfaceY < playerPos.getY() || surfaceY > 320) {
            surfaceY = playerPos.getY() + 20; // Default to 20 blocks above player
        }

        // Позиция звука над игроком — в небе
        BlockPos soundPos = new BlockPos(playerPos.getX(), surfaceY, playerPos.getZ());

        // Ensure sound position chunk is loaded
        if (!level.hasChunkAt(soundPos)) {
            try {
                level.getChunk(soundPos);
            } catch (Exception e) {
                // If can't load, just play at player position
                soundPos = playerPos;
            }
        }

        // Гром
        level.playSound(null, soundPos, SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.WEATHER, 2.0f, 1.0f);

        // Треск искр
        level.playSound(null, playerPos, SoundEvents.LIGHTNING_BOLT_IMPACT,
                SoundSource.WEATHER, 0.5f, 0.8f);
    }

    private static void spawnLightningNearby(ServerPlayer player, ServerLevel level) {
        BlockPos playerPos = player.blockPosition();

        int distance = MIN_DISTANCE + level.random.nextInt(MAX_DISTANCE - MIN_DISTANCE + 1);
        double angle = level.random.nextDouble() * 2 * Math.PI;
        int offsetX = (int) (Math.cos(angle) * distance);
        int offsetZ = (int) (Math.sin(angle) * distance);

        BlockPos strikePos = playerPos.offset(offsetX, 0, offsetZ);

        // Ensure strike position chunk is loaded
        if (!level.hasChunkAt(strikePos)) {
            try {
                level.getChunk(strikePos);
            } catch (Exception e) {
                return; // Cannot load chunk
            }
        }

        int groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                strikePos.getX(), strikePos.getZ());

        // Validate ground Y
        if (groundY < -64 || groundY > 320) {
            groundY = playerPos.getY(); // Fallback to player Y
        }

        BlockPos finalStrikePos = new BlockPos(strikePos.getX(), groundY, strikePos.getZ());

        // Ensure final strike position chunk is loaded
        if (!level.hasChunkAt(finalStrikePos)) {
            try {
                level.getChunk(finalStrikePos);
            } catch (Exception e) {
                return; // Cannot load chunk
            }
        }

        LightningBolt lightning = EntityType.LIGHTNING_BOLT.create(level);
        if (lightning != null) {
            lightning.moveTo(Vec3.atBottomCenterOf(finalStrikePos));
            lightning.setVisualOnly(level.random.nextFloat() < 0.7f);
            level.addFreshEntity(lightning);
        }
    }

    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player == null) return ControllerResult.failure("NO_PLAYER");
        if (!(player.level() instanceof ServerLevel)) return ControllerResult.failure("NOT_SERVER_LEVEL");

        triggerLightningEvent(player);
        return ControllerResult.success();
    }
}
