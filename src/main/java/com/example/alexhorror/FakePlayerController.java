package com.example.alexhorror;

import com.example.alexhorror.entity.FakePlayerEntity;
import com.example.alexhorror.registry.ModEntities;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Fake player: a copy of a known player (another one who played here, or the target themself)
 * appears some distance away, out of view. The entity then does the rest: it watches, and once
 * looked at it stares back and flees, or in a cave mines and walls itself in.
 */
public final class FakePlayerController {
    private static final double MIN_SPAWN_DISTANCE = 16.0D;
    private static final double MAX_SPAWN_DISTANCE = 24.0D;
    // Spawn spots inside this half-angle of the player's view are skipped
    private static final double VIEW_HALF_ANGLE_DEGREES = 70.0D;
    private static final int SPAWN_ATTEMPTS = 24;
    private static final double EXISTING_FAKE_RADIUS = 64.0D;

    private FakePlayerController() {
    }

    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }
        if (!player.m_6084_() || player.m_5833_()) {
            return ControllerResult.failure("INVALID_PLAYER");
        }
        if (hasFakePlayerNearby(level, player)) {
            return ControllerResult.failure("ALREADY_ACTIVE");
        }
        BlockPos spawn = findSpawnOutOfView(level, player);
        if (spawn == null) {
            return ControllerResult.failure("NO_VALID_SPAWN");
        }

        PlayerDataStorage.PlayerData mimic = selectPlayerToMimic(level, player);
        FakePlayerEntity fake = ModEntities.FAKE_PLAYER.get().m_20615_(level);
        if (fake == null) {
            return ControllerResult.failure("CREATE_FAILED");
        }
        boolean inCave = AlexWorldContext.isInCave(player);
        fake.setPlayerData(mimic.name, mimic.uuid, mimic.isSlim, mimic.skinTextureValue, mimic.skinTextureSignature);
        MimicEquipment.applyFromBestSource(fake, level.m_7654_().m_6846_().m_11259_(mimic.uuid), mimic, inCave);
        if (inCave) {
            fake.setInCave(true);
        }

        Vec3 toPlayer = player.m_20182_().m_82546_(Vec3.m_82539_(spawn));
        float yaw = (float) (Mth.m_14136_(-toPlayer.f_82479_, toPlayer.f_82481_) * (180.0D / Math.PI));
        fake.m_7678_(spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D, yaw, 0.0F);
        fake.m_5616_(yaw);
        if (!level.m_7967_(fake)) {
            return ControllerResult.failure("ADD_FAILED");
        }

        AlexHorrorMod.LOGGER.info("[FakePlayer] spawned player={} mimic={} self={} inCave={} spawn={} distance={}",
                player.m_6302_(), mimic.name, mimic.uuid.equals(player.m_20148_()), inCave,
                spawn.m_123341_() + "," + spawn.m_123342_() + "," + spawn.m_123343_(),
                String.format("%.1f", Vec3.m_82539_(spawn).m_82554_(player.m_20182_())));
        return ControllerResult.success();
    }

    /** Another player known to this world when there is one, otherwise the target themself. */
    private static PlayerDataStorage.PlayerData selectPlayerToMimic(ServerLevel level, ServerPlayer target) {
        ServerLevel storageLevel = level.m_7654_() != null ? level.m_7654_().m_129783_() : level;
        List<PlayerDataStorage.PlayerData> others = PlayerDataStorage.get(storageLevel).getAllPlayers().stream()
                .filter(data -> !data.uuid.equals(target.m_20148_()))
                .toList();
        if (others.isEmpty()) {
            return PlayerDataStorage.PlayerData.fromPlayerIdentity(target);
        }
        return others.get(level.f_46441_.m_188503_(others.size()));
    }

    @Nullable
    private static BlockPos findSpawnOutOfView(ServerLevel level, ServerPlayer player) {
        Vec3 look = player.m_20154_();
        Vec3 flatLook = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        flatLook = flatLook.m_82556_() < 1.0E-6D ? null : flatLook.m_82541_();
        double minDot = Math.cos(Math.toRadians(VIEW_HALF_ANGLE_DEGREES));
        boolean inCave = AlexWorldContext.isInCave(player);

        for (int attempt = 0; attempt < SPAWN_ATTEMPTS; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            double distance = MIN_SPAWN_DISTANCE + level.f_46441_.m_188500_() * (MAX_SPAWN_DISTANCE - MIN_SPAWN_DISTANCE);
            Vec3 offset = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
            if (flatLook != null && flatLook.m_82526_(offset) > minDot) {
                continue;
            }
            BlockPos column = BlockPos.m_274561_(player.m_20185_() + offset.f_82479_ * distance,
                    player.m_20186_() + 2.0D, player.m_20189_() + offset.f_82481_ * distance);
            BlockPos ground = SpawnValidation.findGroundLevel(level, column, 8, 3, SpawnValidation.FloorRule.SOLID_NOT_LEAVES);
            if (ground == null || !SpawnValidation.isStandableSpawnPos(level, ground)) {
                continue;
            }
            // Underground it must stand in the cave, not on the surface above it
            if (inCave && level.m_45527_(ground)) {
                continue;
            }
            return ground;
        }
        return null;
    }

    private static boolean hasFakePlayerNearby(ServerLevel level, ServerPlayer player) {
        AABB box = new AABB(player.m_20183_()).m_82400_(EXISTING_FAKE_RADIUS);
        return !level.m_6443_(FakePlayerEntity.class, box, fake -> fake.m_6084_()
                && !fake.getPersistentData().m_128471_(FakePlayerEntity.DOPPELGANGER_STATIC_TAG)
                && !fake.getPersistentData().m_128471_("alexhorror_the_one_who_stayed")).isEmpty();
    }
}
