package com.example.alexhorror.sign;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class SignLookBehindFollowUp {
    private static final int LOOK_BEHIND_LOOK_TICKS = 10;
    private static final int LOOK_BEHIND_TIMEOUT_TICKS = 200;
    private static final int LOOK_BEHIND_DELAY_TICKS = 2;
    private static final double LOOK_BEHIND_RAY_DISTANCE = 6.0D;
    /**
     * At most one pending state per player: a second prompt for the same UUID overwrites the
     * first, restarting its timer and look count.
     */
    private static final Map<UUID, LookBehindState> pendingLookBehind = new HashMap<>();

    private SignLookBehindFollowUp() {}

    static void registerIfPrompt(
        ServerLevel level,
        ServerPlayer player,
        SignController.SignEvent signEvent,
        BlockPos signPos
    ) {
        if (!isLookBehindPrompt(signEvent)) {
            return;
        }
        // The dimension is stored as a string id so that process can compare it by equals with the
        // player's current dimension.
        pendingLookBehind.put(
            player.m_20148_(),
            new LookBehindState(signPos, (int) level.m_46467_(), level.m_46472_().m_135782_().toString())
        );
    }

    static void process(MinecraftServer server, FollowUpSpawner spawner) {
        if (pendingLookBehind.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, LookBehindState>> iterator = pendingLookBehind.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, LookBehindState> entry = iterator.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null || !player.m_6084_()) {
                iterator.remove();
                continue;
            }

            LookBehindState state = entry.getValue();
            String currentDimensionId = player.m_9236_().m_46472_().m_135782_().toString();
            if (!currentDimensionId.equals(state.dimensionId)) {
                iterator.remove();
                continue;
            }
            int currentTick = (int) player.m_9236_().m_46467_();
            // The timeout applies only before locking; e.g. an entry registered at 1000 and still
            // unlocked is dropped on the first call where the time reaches 1201.
            if (!state.locked && currentTick - state.startGameTime > LOOK_BEHIND_TIMEOUT_TICKS) {
                iterator.remove();
                continue;
            }

            if (!state.locked) {
                // lookTicks counts consecutive calls spent looking at the sign; looking away
                // resets it, so 10 uninterrupted calls are needed to lock.
                if (isPlayerLookingAtSign(player, state.signPos)) {
                    state.lookTicks++;
                    if (state.lookTicks >= LOOK_BEHIND_LOOK_TICKS) {
                        state.locked = true;
                        state.lockedAtTick = currentTick;
                        // Position and yaw are frozen here so the follow-up appears where the
                        // player stood when the look completed, not where they are at spawn time.
                        state.lockedPos = player.m_20182_();
                        state.lockedYaw = player.m_146908_();
                    }
                } else {
                    state.lookTicks = 0;
                }
                continue;
            }

            // E.g. an entry locked at 500 spawns on the first later call whose time is 502 or
            // more; locking and spawning never happen in the same call.
            if (currentTick - state.lockedAtTick >= LOOK_BEHIND_DELAY_TICKS) {
                SignController.SignEvent followup = new SignController.SignEvent(
                    "look_behind_followup",
                    0L,
                    SignController.TimeOfDay.ANY,
                    true,
                    SignController.SignType.FIXED_MESSAGE,
                    "I said look behind you",
                    0xFFFFFF,
                    null,
                    0xFFFFFF
                );
                BlockPos lockedBlockPos = BlockPos.m_274446_(state.lockedPos);
                Direction lockedFacing = Direction.m_122364_(state.lockedYaw);
                spawner.spawn(player.m_284548_(), player, lockedBlockPos, lockedFacing, followup);
                // The entry is removed whatever spawn returns, so the follow-up is attempted only
                // once.
                iterator.remove();
            }
        }
    }

    private static boolean isLookBehindPrompt(SignController.SignEvent signEvent) {
        if (signEvent == null || signEvent.text1 == null) {
            return false;
        }

        // Lowercases, strips every character but a to z and spaces, then trims: "Look behind you!"
        // matches, but "look  behind you" with two spaces does not, since inner spaces are kept.
        String normalized = signEvent.text1.toLowerCase(Locale.ROOT).replaceAll("[^a-z ]", "").trim();
        return "look behind you".equals(normalized);
    }

    private static boolean isPlayerLookingAtSign(ServerPlayer player, BlockPos signPos) {
        HitResult hitResult = player.m_19907_(LOOK_BEHIND_RAY_DISTANCE, 0.0F, false);
        if (hitResult.m_6662_() != HitResult.Type.BLOCK) {
            return false;
        }
        BlockHitResult blockHitResult = (BlockHitResult) hitResult;

        BlockPos hitPos = blockHitResult.m_82425_();

        // Only a block hit on exactly the sign's position counts; an entity hit or a hit on a
        // neighbouring block makes the caller reset the look count.
        return hitPos.equals(signPos);
    }

    @FunctionalInterface
    interface FollowUpSpawner {
        boolean spawn(
            ServerLevel level,
            ServerPlayer player,
            BlockPos interactPos,
            Direction facing,
            SignController.SignEvent signEvent
        );
    }

    /**
     * signPos, startGameTime and dimensionId are fixed at registration, while lookTicks, locked
     * and the locked fields are changed only by process.
     */
    private static final class LookBehindState {
        final BlockPos signPos;
        final int startGameTime;
        final String dimensionId;
        int lookTicks;
        boolean locked;
        int lockedAtTick;
        Vec3 lockedPos;
        float lockedYaw;

        LookBehindState(BlockPos signPos, int startGameTime, String dimensionId) {
            this.signPos = signPos;
            this.startGameTime = startGameTime;
            this.dimensionId = dimensionId;
        }
    }
}
