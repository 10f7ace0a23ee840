/*
 * Ties items registered as exposure:camera to two effects: using one can spawn a short-lived Alex
 * somewhere the player can see, and captured frames can be stamped with randomised hidden-figure
 * placement data. Per-player state lives in static maps keyed by player UUID: cooldown deadlines,
 * one-shot force flags set by the debug entry points, and at most one tracked camera Alex per
 * player. The server tick handler discards that Alex once its lifetime ends, its player goes
 * offline, or no active camera is held. Logout clears every map for that player.
 */
package com.example.alexhorror.integration;

import com.example.alexhorror.AlexEntityPresence;
import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.SpawnValidation;
import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;

import io.github.mortuusars.exposure.forge.api.event.ModifyFrameExtraDataEvent;
import io.github.mortuusars.exposure.world.item.camera.CameraItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class ExposureCameraIntegration {
    /**
     * The six keys below are what writeLatentPhotoData writes into a frame's extra data;
     * onModifyFrameExtraData checks only TAG_LATENT_ALEX to skip frames already marked.
     */
    public static final String TAG_LATENT_ALEX = "alexhorror_latent_alex";
    public static final String TAG_LATENT_X = "alexhorror_latent_x";
    public static final String TAG_LATENT_Y = "alexhorror_latent_y";
    public static final String TAG_LATENT_SCALE = "alexhorror_latent_scale";
    public static final String TAG_LATENT_ALPHA = "alexhorror_latent_alpha";
    public static final String TAG_LATENT_VARIANT = "alexhorror_latent_variant";

    private static final ResourceLocation EXPOSURE_CAMERA = new ResourceLocation("exposure", "camera");
    private static final ResourceLocation EXPOSURE_PHOTOGRAPH = new ResourceLocation("exposure", "photograph");
    /**
     * Persistent-data flag set on each camera-spawned Alex; hasTemporaryCameraAlexNearby searches
     * for it.
     */
    private static final String TEMP_CAMERA_ALEX = "alexhorror_exposure_camera_alex";
    /**
     * 20 * 90 = 1800 ticks between successful camera spawns per player; a failed attempt instead
     * waits only 240.
     */
    private static final long CAMERA_SPAWN_COOLDOWN_TICKS = 20L * 90L;
    /**
     * 20 * 180 = 3600 ticks between latent-marked frames per player.
     */
    private static final long LATENT_PHOTO_COOLDOWN_TICKS = 20L * 180L;
    /**
     * 14 * 20 = 280, added to the spawn-time level value to get TrackedAlex.discardAtTick.
     */
    private static final int CAMERA_ALEX_LIFETIME_TICKS = 14 * 20;
    private static final double CAMERA_ALEX_MIN_DISTANCE = 5.0D;
    private static final double CAMERA_ALEX_MAX_DISTANCE = 18.0D;
    private static final double CAMERA_ALEX_SEARCH_STEP = 1.0D;
    private static final int CAMERA_ALEX_RANDOM_SPAWN_ATTEMPTS = 18;
    /**
     * Deadline maps: a missing entry reads as 0 through getOrDefault, so a player with no entry is
     * never on cooldown.
     */
    private static final Map<UUID, Long> nextCameraSpawnTick = new HashMap<>();
    private static final Map<UUID, Long> nextLatentPhotoTick = new HashMap<>();
    /**
     * One entry per player UUID, holding the Alex's UUID and dimension rather than the entity, so
     * the tick handler looks the entity up again each time.
     */
    private static final Map<UUID, TrackedAlex> trackedCameraAlex = new HashMap<>();
    /**
     * One-shot flags: remove() both reads and clears them, so an armed flag covers exactly one
     * handled event.
     */
    private static final Map<UUID, Boolean> forceNextCameraSpawn = new HashMap<>();
    private static final Map<UUID, Boolean> forceNextLatentPhoto = new HashMap<>();

    private ExposureCameraIntegration() {
    }

    /**
     * Runs on the server side only. The force flag is consumed before the cooldown check, so an
     * armed flag bypasses the cooldown once, and its outcome is reported to the player in chat
     * instead of setting a cooldown.
     */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        ItemStack stack = event.getItemStack();
        // A use where m_6144_ is true is ignored and leaves any force flag armed, because the flag
        // is removed only after this check.
        if (!isExposureCamera(stack) || player.m_6144_()) {
            return;
        }

        long now = level.m_46467_();
        boolean forced = Boolean.TRUE.equals(forceNextCameraSpawn.remove(player.m_20148_()));
        if (!forced && now < nextCameraSpawnTick.getOrDefault(player.m_20148_(), 0L)) {
            return;
        }

        ControllerResult result = spawnCameraAlex(player);
        // Example with now at 1000: success sets the next allowed use to 2800, failure to 1240, so
        // failed attempts retry far sooner.
        if (result.success) {
            if (!forced) {
                nextCameraSpawnTick.put(player.m_20148_(), now + CAMERA_SPAWN_COOLDOWN_TICKS);
            } else {
                player.m_213846_(Component.m_237113_("[Exposure debug] Camera Alex spawned from the next camera use."));
            }
        } else {
            AlexHorrorMod.LOGGER.debug("[ExposureCamera] Camera Alex spawn skipped for {}: {}", player.m_36316_().getName(), result.reason);
            if (!forced) {
                nextCameraSpawnTick.put(player.m_20148_(), now + 240L);
            } else {
                player.m_213846_(Component.m_237113_("[Exposure debug] Camera Alex spawn failed: " + result.reason));
            }
        }
    }

    /**
     * Writes into the event's own data tag in place rather than replacing it, and starts the
     * latent cooldown only when it actually marks a frame.
     */
    @SubscribeEvent
    public static void onModifyFrameExtraData(ModifyFrameExtraDataEvent event) {
        Entity holder = event.getCameraHolderEntity();
        if (!(holder instanceof ServerPlayer player)) {
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (!isExposureCamera(event.getCamera())) {
            return;
        }

        long now = level.m_46467_();
        // The force flag is removed here, before the already-marked check below.
        boolean forced = Boolean.TRUE.equals(forceNextLatentPhoto.remove(player.m_20148_()));
        if (!forced && now < nextLatentPhotoTick.getOrDefault(player.m_20148_(), 0L)) {
            return;
        }

        CompoundTag data = event.getData();
        // A frame already carrying the flag is left as is and no cooldown is started.
        if (data.m_128471_(TAG_LATENT_ALEX)) {
            return;
        }

        writeLatentPhotoData(data, level.f_46441_);
        if (!forced) {
            nextLatentPhotoTick.put(player.m_20148_(), now + LATENT_PHOTO_COOLDOWN_TICKS);
        } else {
            player.m_213846_(Component.m_237113_("[Exposure debug] Next captured frame was marked with latent Alex data."));
        }
    }

    /**
     * Runs once per server tick, at the END phase only, and prunes the tracked map. Removal goes
     * through the iterator so entries can be dropped mid-loop without a
     * ConcurrentModificationException. An entry is dropped without discarding anything when its
     * dimension or entity can no longer be found. The Alex itself is discarded when its player is
     * offline, holds no active camera in either hand, or discardAtTick is reached.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = event.getServer();
        // An empty map returns early, so the loop costs nothing while no camera Alex exists.
        if (server == null || trackedCameraAlex.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<UUID, TrackedAlex>> iterator = trackedCameraAlex.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, TrackedAlex> entry = iterator.next();
            TrackedAlex tracked = entry.getValue();
            ServerLevel level = server.m_129880_(tracked.dimension);
            if (level == null) {
                iterator.remove();
                continue;
            }

            Entity entity = level.m_8791_(tracked.entityId);
            if (!(entity instanceof AlexEntity alex) || !alex.m_6084_() || alex.m_213877_()) {
                iterator.remove();
                continue;
            }

            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null || !hasActiveExposureCameraInHands(player)) {
                alex.m_146870_();
                iterator.remove();
                continue;
            }

            // discardAtTick was built from this same level value in spawnCameraAlex; for example,
            // one spawned at 5000 is removed once the value reaches 5280.
            if (level.m_46467_() >= tracked.discardAtTick) {
                alex.m_146870_();
                iterator.remove();
            }
        }
    }

    /**
     * Drops every per-player entry so nothing keyed by the UUID outlives the session, then
     * discards the tracked Alex, if any.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        nextCameraSpawnTick.remove(player.m_20148_());
        nextLatentPhotoTick.remove(player.m_20148_());
        forceNextCameraSpawn.remove(player.m_20148_());
        forceNextLatentPhoto.remove(player.m_20148_());
        discardTrackedCameraAlex(player);
    }

    /**
     * Arms a one-shot spawn for the next camera use and clears the cooldown; onRightClickItem
     * consumes the flag. A player failing the m_6084_ or m_5833_ checks is refused.
     */
    public static ControllerResult debugArmNextCameraAlex(ServerPlayer player) {
        if (!player.m_6084_() || player.m_5833_()) {
            return ControllerResult.failure("INVALID_PLAYER");
        }

        forceNextCameraSpawn.put(player.m_20148_(), true);
        nextCameraSpawnTick.remove(player.m_20148_());
        return ControllerResult.success();
    }

    /**
     * Discards this player's current tracked Alex first, then spawns at once; no cooldown is read
     * or written.
     */
    public static ControllerResult debugSpawnCameraAlex(ServerPlayer player) {
        discardTrackedCameraAlex(player);
        return spawnCameraAlex(player);
    }

    /**
     * Same pattern as debugArmNextCameraAlex, applied to the next captured frame.
     */
    public static ControllerResult debugArmNextLatentPhoto(ServerPlayer player) {
        if (!player.m_6084_() || player.m_5833_()) {
            return ControllerResult.failure("INVALID_PLAYER");
        }

        forceNextLatentPhoto.put(player.m_20148_(), true);
        nextLatentPhotoTick.remove(player.m_20148_());
        return ControllerResult.success();
    }

    /**
     * Stamps latent data onto a photograph already held, checking the main hand before the off
     * hand. Fails when neither hand holds one, or when its tag lacks a photograph_frame compound.
     */
    public static ControllerResult debugMarkHeldPhotograph(ServerPlayer player) {
        ItemStack stack = player.m_21120_(InteractionHand.MAIN_HAND);
        InteractionHand hand = InteractionHand.MAIN_HAND;
        if (!isExposurePhotograph(stack)) {
            stack = player.m_21120_(InteractionHand.OFF_HAND);
            hand = InteractionHand.OFF_HAND;
        }
        if (!isExposurePhotograph(stack)) {
            return ControllerResult.failure("HOLD_EXPOSURE_PHOTOGRAPH");
        }

        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128425_("photograph_frame", Tag.TAG_COMPOUND)) {
            return ControllerResult.failure("PHOTOGRAPH_HAS_NO_FRAME");
        }

        CompoundTag frame = tag.m_128469_("photograph_frame");
        CompoundTag extraData = frame.m_128469_("extra_data");
        // Any latent values already present are overwritten with new random ones.
        writeLatentPhotoData(extraData, player.m_284548_().f_46441_);
        // Each compound is put back into its parent, and the tag and stack are set back on the
        // hand, so the change lands on the held stack even if a read returned a compound not yet
        // attached to it.
        frame.m_128365_("extra_data", extraData);
        tag.m_128365_("photograph_frame", frame);
        stack.m_41751_(tag);
        player.m_21008_(hand, stack);
        return ControllerResult.success();
    }

    private static boolean isExposureCamera(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return EXPOSURE_CAMERA.equals(id);
    }

    /**
     * An Alex is kept only while a hand holds a camera for which CameraItem.isActive is true; an
     * inactive camera counts as no camera.
     */
    private static boolean hasActiveExposureCameraInHands(ServerPlayer player) {
        return isActiveExposureCamera(player.m_21205_()) || isActiveExposureCamera(player.m_21206_());
    }

    private static boolean isActiveExposureCamera(ItemStack stack) {
        return isExposureCamera(stack)
                && stack.m_41720_() instanceof CameraItem cameraItem
                && cameraItem.isActive(stack);
    }

    private static boolean isExposurePhotograph(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return EXPOSURE_PHOTOGRAPH.equals(id);
    }

    /**
     * Checks run in order and each failure returns its own reason code, which onRightClickItem
     * logs or shows. The entity is tracked only after it has been added to the level, so a failed
     * add leaves no map entry.
     */
    private static ControllerResult spawnCameraAlex(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }
        if (!player.m_6084_() || player.m_5833_()) {
            return ControllerResult.failure("INVALID_PLAYER");
        }
        // Refused while AlexEntityPresence reports any live Alex on the server, not just one near
        // this player.
        if (AlexEntityPresence.hasAnyLiveAlex(player.f_8924_)) {
            return ControllerResult.failure("ALEX_ALREADY_PRESENT");
        }

        var feet = findCameraFrameSpawn(level, player);
        if (feet == null) {
            return ControllerResult.failure("NO_VALID_SPAWN");
        }

        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) {
            return ControllerResult.failure("CREATE_FAILED");
        }

        Vec3 spawn = Vec3.m_82539_(feet);
        alex.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, 0.0F, 0.0F);
        faceAlexToward(alex, player.m_146892_());
        alex.m_21557_(true);
        alex.m_20225_(true);
        alex.m_20331_(true);
        alex.m_21530_();
        alex.setForcedGazeTarget(player);
        // This persistent flag is what hasTemporaryCameraAlexNearby looks for when later spawns
        // search for room.
        alex.getPersistentData().m_128379_(TEMP_CAMERA_ALEX, true);

        if (!level.m_7967_(alex)) {
            return ControllerResult.failure("ADD_ENTITY_FAILED");
        }

        // Lifetime is counted from the level value at spawn plus 280 ticks.
        trackedCameraAlex.put(player.m_20148_(), new TrackedAlex(alex.m_20148_(), level.m_46472_(), level.m_46467_() + CAMERA_ALEX_LIFETIME_TICKS));
        return ControllerResult.success();
    }

    /**
     * Removes the entry first, so the player's tracking ends even when the dimension or entity can
     * no longer be found. The entity is discarded only if it is still a live AlexEntity that has
     * not been removed.
     */
    private static void discardTrackedCameraAlex(ServerPlayer player) {
        TrackedAlex tracked = trackedCameraAlex.remove(player.m_20148_());
        if (tracked == null) {
            return;
        }

        ServerLevel level = player.f_8924_.m_129880_(tracked.dimension);
        if (level == null) {
            return;
        }

        Entity entity = level.m_8791_(tracked.entityId);
        if (entity instanceof AlexEntity alex && alex.m_6084_() && !alex.m_213877_()) {
            alex.m_146870_();
        }
    }

    /**
     * Writes six values into the given tag: the flag plus position, scale, alpha and variant. Each
     * float is a base plus a random factor times a span; with a factor of 0.5, the first profile
     * gives x = 0.32 + 0.18 = 0.50 and the second gives x = 0.40 + 0.10 = 0.50.
     */
    private static void writeLatentPhotoData(CompoundTag data, RandomSource random) {
        // Picks one of two placement profiles for the hidden figure in the frame.
        int profile = random.m_188503_(100);
        float x;
        float y;
        float scale;
        float alpha;
        int variant;

        // A profile value below 65 takes the first profile. The second has higher bases for y,
        // scale and alpha, and its variant is only ever 0 or 1.
        if (profile < 65) {
            x = 0.32F + random.m_188501_() * 0.36F;
            y = 0.76F + random.m_188501_() * 0.13F;
            scale = 0.24F + random.m_188501_() * 0.10F;
            alpha = 0.50F + random.m_188501_() * 0.12F;
            variant = random.m_188503_(3);
        } else {
            x = 0.40F + random.m_188501_() * 0.20F;
            y = 0.82F + random.m_188501_() * 0.10F;
            scale = 0.34F + random.m_188501_() * 0.10F;
            alpha = 0.64F + random.m_188501_() * 0.14F;
            variant = random.m_188499_() ? 0 : 1;
        }

        data.m_128379_(TAG_LATENT_ALEX, true);
        data.m_128350_(TAG_LATENT_X, x);
        data.m_128350_(TAG_LATENT_Y, y);
        data.m_128350_(TAG_LATENT_SCALE, scale);
        data.m_128350_(TAG_LATENT_ALPHA, alpha);
        data.m_128405_(TAG_LATENT_VARIANT, variant);
    }

    /**
     * Returns the feet block for the spawn, or null. Eighteen random tries pick a point ahead of
     * the eye with a sideways offset, in one of three bands chosen by roll: below 0.42 it is
     * randomBetween(6, 10) out with limit 1.6, below 0.82 it is randomBetween(10, 18) with 2.8,
     * and otherwise randomBetween(7, 15) with 4.0. If every try fails, a fallback walks the
     * straight look line.
     */
    @Nullable
    private static BlockPos findCameraFrameSpawn(ServerLevel level, ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        // A zero look vector cannot be normalised, so no spawn is attempted.
        if (look.m_82556_() < 1.0E-6D) {
            return null;
        }
        look = look.m_82541_();

        // (-z, 0, x) is horizontal and perpendicular to the look vector; for example, look (0, 0,
        // 1) gives (-1, 0, 0). Looking straight up or down makes it zero, hence the fixed x-axis
        // fallback.
        Vec3 right = new Vec3(-look.f_82481_, 0.0D, look.f_82479_);
        if (right.m_82556_() < 1.0E-6D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            right = right.m_82541_();
        }

        for (int attempt = 0; attempt < CAMERA_ALEX_RANDOM_SPAWN_ATTEMPTS; attempt++) {
            double distance;
            double lateral;

            double roll = level.f_46441_.m_188500_();
            if (roll < 0.42D) {
                distance = randomBetween(level, 6.0D, 10.0D);
                lateral = 1.6D;
            } else if (roll < 0.82D) {
                distance = randomBetween(level, 10.0D, CAMERA_ALEX_MAX_DISTANCE);
                lateral = 2.8D;
            } else {
                distance = randomBetween(level, 7.0D, CAMERA_ALEX_MAX_DISTANCE - 3.0D);
                lateral = 4.0D;
            }

            // The band's limit becomes a symmetric offset: a limit of 2.8 becomes
            // randomBetween(-2.8, 2.8) along the sideways vector.
            lateral = randomBetween(level, -lateral, lateral);
            Vec3 target = eye.m_82549_(look.m_82490_(distance)).m_82549_(right.m_82490_(lateral));
            BlockPos feet = resolveCameraFrameCandidate(level, player, eye, target);
            if (feet != null) {
                return feet;
            }
        }

        // Fallback: step straight along the look direction.
        for (double distance = CAMERA_ALEX_MIN_DISTANCE; distance <= CAMERA_ALEX_MAX_DISTANCE; distance += CAMERA_ALEX_SEARCH_STEP) {
            // Distances 5, 6 and so on up to 18 give 14 candidates on the look line, nearest
            // first, so the closest valid spot wins.
            Vec3 target = eye.m_82549_(look.m_82490_(distance));
            BlockPos feet = resolveCameraFrameCandidate(level, player, eye, target);
            if (feet != null) {
                return feet;
            }
        }
        return null;
    }

    /**
     * Rejects a target unless all of these hold: a standable feet block lies near it, the player's
     * eye has a clear line to a point 1.55 above those feet, the m_20238_ value is not below 25.0
     * (5.0 squared, matching CAMERA_ALEX_MIN_DISTANCE), and no other camera Alex is nearby.
     */
    @Nullable
    private static BlockPos resolveCameraFrameCandidate(ServerLevel level, ServerPlayer player, Vec3 eye, Vec3 target) {
        BlockPos center = BlockPos.m_274446_(target);
        BlockPos feet = findValidFeetNear(level, center);
        if (feet == null) {
            return null;
        }

        Vec3 alexEye = Vec3.m_82539_(feet).m_82520_(0.0D, 1.55D, 0.0D);
        if (!hasLineOfSight(level, eye, alexEye, player)) {
            return null;
        }
        if (player.m_20238_(Vec3.m_82512_(feet)) < 25.0D) {
            return null;
        }
        if (hasTemporaryCameraAlexNearby(level, feet)) {
            return null;
        }
        return feet;
    }

    private static double randomBetween(ServerLevel level, double min, double max) {
        return min + level.f_46441_.m_188500_() * (max - min);
    }

    /**
     * Scans the column from two blocks above center down to five below, highest first, so 8
     * heights are tried and the first to pass wins. The block and the blocks directly below and
     * above it must each pass m_46749_ before the SpawnValidation checks run.
     */
    @Nullable
    private static BlockPos findValidFeetNear(ServerLevel level, BlockPos center) {
        for (int dy = 2; dy >= -5; dy--) {
            BlockPos feet = center.m_7918_(0, dy, 0);
            if (!level.m_46749_(feet) || !level.m_46749_(feet.m_7495_()) || !level.m_46749_(feet.m_7494_())) {
                continue;
            }
            if (!SpawnValidation.isStandableSpawnPos(level, feet)) {
                continue;
            }
            if (!SpawnValidation.isSpawnPosValidWithHeadroom(level, feet)) {
                continue;
            }
            return feet;
        }
        return null;
    }

    /**
     * Grows the block's box by 4.0 and searches it for any AlexEntity carrying the
     * TEMP_CAMERA_ALEX flag, so camera spawns do not stack in one spot.
     */
    private static boolean hasTemporaryCameraAlexNearby(ServerLevel level, BlockPos feet) {
        AABB area = new AABB(feet).m_82400_(4.0D);
        return !level.m_6443_(
                AlexEntity.class,
                area,
                alex -> alex.getPersistentData().m_128471_(TEMP_CAMERA_ALEX)
        ).isEmpty();
    }

    /**
     * The ray hits block collision shapes only and ignores fluids, so water between the points
     * does not block sight; any block hit means no line of sight.
     */
    private static boolean hasLineOfSight(ServerLevel level, Vec3 from, Vec3 to, Entity viewer) {
        HitResult hit = level.m_45547_(new ClipContext(
                from,
                to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                viewer
        ));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Turns the Alex toward the target from a point 1.4 above its position. Yaw is atan2(-dx, dz)
     * in degrees, so a target straight along +z gives 0 and one along +x gives -90; pitch is
     * negative when the target is higher. The same yaw goes to every yaw setter and field, and the
     * same pitch to both pitch values.
     */
    private static void faceAlexToward(AlexEntity alex, Vec3 target) {
        Vec3 from = alex.m_20182_().m_82520_(0.0D, 1.4D, 0.0D);
        Vec3 delta = target.m_82546_(from);

        double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        float yaw = (float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.f_82480_, horizontal));

        alex.m_146922_(yaw);
        alex.f_19859_ = yaw;
        alex.m_5616_(yaw);
        alex.f_20886_ = yaw;
        alex.f_20883_ = yaw;
        alex.f_20884_ = yaw;
        alex.m_146926_(pitch);
        alex.f_19860_ = pitch;
    }

    /**
     * Holds ids rather than entity references, so the tick handler resolves the dimension and
     * entity again each time and copes with either being gone.
     */
    private record TrackedAlex(UUID entityId, ResourceKey<Level> dimension, long discardAtTick) {
    }
}
