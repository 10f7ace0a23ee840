package com.example.alexhorror;

import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Invisible pusher ("invisible entity") that appears occasionally and pushes the player
 * toward large drops when the forward tile is "air" with a deep fall below it.
 *
 * Not a spawned creature: uses a FakePlayer as a transient source of knockback.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class InvisiblePushController {
    private InvisiblePushController() {}

    // Check frequency (ticks). 400 ticks ~ 20 seconds.
    private static final int CHECK_INTERVAL_TICKS = 400;
    // Trigger chance per check.
    private static final float TRIGGER_CHANCE = 0.18f;
    // Cooldown per player (ticks). 2400 ticks ~ 2 minutes.
    private static final int COOLDOWN_TICKS = 2400;

    // How deep we treat as a "drop": we check for at least N blocks of air below the tile in front.
    private static final int MIN_DROP_DEPTH = 6;
    private static final int CHECK_DEPTH = 12;

    // Distance to the checked tile in front, and spawn position slightly behind the player relative to facing.
    private static final double AHEAD_DISTANCE = 1.0;
    private static final double BEHIND_DISTANCE = 1.0;

    private static final Map<UUID, Long> NEXT_ALLOWED_TICK = new HashMap<>();
    private static final GameProfile FAKE_PROFILE = new GameProfile(
            UUID.fromString("c7c7f2cf-0c5a-4f2c-9a8b-2f7b8a8c2c11"),
            "invisible_attacker"
    );

    private static int tickCounter = 0;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;

        if (!com.example.alexhorror.EventDirector.isAutonomousControllersEnabled()) return;

        tickCounter++;
        if (tickCounter < CHECK_INTERVAL_TICKS) return;
        tickCounter = 0;

        ServerLevel level = server.overworld();
        if (level == null) return;

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!isValidTarget(player)) continue;
            if (!(player.level() instanceof ServerLevel playerLevel) || !isCliffAhead(playerLevel, player)) continue;
            if (level.random.nextFloat() > TRIGGER_CHANCE) continue;
            if (trigger(player)) {
                long now = level.getGameTime();
                NEXT_ALLOWED_TICK.put(player.getUUID(), now + COOLDOWN_TICKS);
            }
        }
    }

    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (!canTrigger(player)) {
            return ControllerResult.failure("CONDITIONS_NOT_MET");
        }
        boolean success = trigger(player);
        return success ? ControllerResult.success() : ControllerResult.failure("NO_VALID_TRIGGER");
    }

    public static boolean canTrigger(ServerPlayer player) {
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return false;
        }
        if (!isValidTarget(player)) {
            return false;
        }
        return isCliffAhead(level, player);
    }

    private static boolean isValidTarget(ServerPlayer player) {
        if (player == null) return false;
        if (!player.isAlive()) return false;
        if (player.isCreative() || player.isSpectator()) return false;

        long now = player.level().getGameTime();
        Long next = NEXT_ALLOWED_TICK.get(player.getUUID());
        if (next != null && now < next) return false;
        return true;
    }

    private static boolean trigger(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return false;

        Vec3 forward = getFlatFacing(player.getYRot());

        // Invisible "push": a player-like entity behind the player that attacks so vanilla knockback applies.
        Vec3 behind = forward.scale(-1.0);

        FakePlayer attacker = FakePlayerFactory.get(level, FAKE_PROFILE);
        attacker.setSilent(true);
        attacker.setPos(player.getX() + behind.x * BEHIND_DISTANCE, player.getY(), player.getZ() + behind.z * BEHIND_DISTANCE);
        attacker.setYRot(player.getYRot());
        attacker.setXRot(0f);
        attacker.attack(player);
        return true;
    }

    private static boolean isCliffAhead(ServerLevel level, ServerPlayer player) {
        // Build direction in horizontal plane.
        Vec3 forward = getFlatFacing(player.getYRot());
        Vec3 aheadPos = player.position().add(forward.scale(AHEAD_DISTANCE));

        // Tile in front at player's feet (roughly).
        BlockPos start = BlockPos.containing(aheadPos.x, player.getY(), aheadPos.z);
        if (!level.hasChunkAt(start)) return false;

        BlockState here = level.getBlockState(start);
        // We want "air" directly in front (or at foot height) to consider a cliff.
        if (!here.isAir()) return false;

        // Measure drop depth under the ahead tile.
        int airDepth = 0;
        for (int dy = 1; dy <= CHECK_DEPTH; dy++) {
            BlockPos pos = start.below(dy);
            if (!level.hasChunkAt(pos)) return false;
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) {
                airDepth++;
            } else {
                break;
            }
        }

        return airDepth >= MIN_DROP_DEPTH;
    }

    private static Vec3 getFlatFacing(float yawDegrees) {
        float yaw = (float) Math.toRadians(yawDegrees);
        Vec3 forward = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        return forward.normalize();
    }
}
