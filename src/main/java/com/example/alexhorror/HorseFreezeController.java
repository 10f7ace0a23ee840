/*
 * Freezes the nearest adult, living, not-yet-frozen horse near an overworld survival player, so
 * that it stands still, silent and staring at that player for FREEZE_TICKS game ticks, and then
 * puts it back. forceTrigger writes the freeze state, with the horse's prior no-AI and silent
 * flags, into the horse's persistent data, which is the only state the methods share. On each
 * server tick of a frozen horse, onLivingTick reapplies the freeze and turns the horse toward its
 * target. It calls restore instead once time runs out, or once the target is offline or in another
 * level. onHorseSound cancels sounds while the frozen flag stays set.
 */
package com.example.alexhorror;

import java.util.Comparator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HorseFreezeController {
    /**
     * inflate grows the player's box on every side, so the search area is a cube, and a horse in a
     * corner can be farther than 55 blocks away.
     */
    private static final double TRIGGER_RADIUS = 55.0D;
    private static final int FREEZE_TICKS = 90 * 20; // 1 minute 30 seconds.

    /**
     * These keys live in the horse's Forge persistent data, which is saved with the entity, so a
     * freeze in progress can outlast a reload.
     */
    private static final String FROZEN_TAG = "alexhorror:horse_freeze";
    private static final String TARGET_TAG = "alexhorror:horse_freeze_target";
    private static final String EXPIRES_TAG = "alexhorror:horse_freeze_expires";
    private static final String ORIGINAL_NO_AI_TAG = "alexhorror:horse_freeze_original_no_ai";
    private static final String ORIGINAL_SILENT_TAG = "alexhorror:horse_freeze_original_silent";

    private HorseFreezeController() {
    }

    /**
     * Runs the same search as forceTrigger but changes nothing.
     */
    public static boolean canTrigger(ServerPlayer player) {
        return findHorse(player) != null;
    }

    public static ControllerResult forceTrigger(ServerPlayer player) {
        Horse horse = findHorse(player);
        if (horse == null) return ControllerResult.failure("NO_HORSE_NEARBY");

        CompoundTag tag = horse.getPersistentData();
        tag.putBoolean(FROZEN_TAG, true);
        tag.putUUID(TARGET_TAG, player.getUUID());
        // For example, at game time 1000 the freeze expires at tick 2800.
        tag.putLong(EXPIRES_TAG, horse.level().getGameTime() + FREEZE_TICKS);
        // The prior flags must be recorded before the next two lines overwrite them, or restore
        // would bring back true.
        tag.putBoolean(ORIGINAL_NO_AI_TAG, horse.isNoAi());
        tag.putBoolean(ORIGINAL_SILENT_TAG, horse.isSilent());
        horse.setSilent(true);
        horse.setNoAi(true);
        horse.getNavigation().stop();
        horse.setDeltaMovement(Vec3.ZERO);
        lookAt(horse, player);
        // Flags the horse so that its zeroed motion is sent to clients.
        horse.hurtMarked = true;
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Horse horse) || horse.level().isClientSide) return;
        if (!(horse.level() instanceof ServerLevel level)) return;

        CompoundTag tag = horse.getPersistentData();
        if (!tag.getBoolean(FROZEN_TAG)) return;

        // getLong gives 0 for a missing key, so a tag with no expiry ends the freeze at once.
        if (level.getGameTime() >= tag.getLong(EXPIRES_TAG) || !tag.hasUUID(TARGET_TAG)) {
            restore(horse);
            return;
        }

        ServerPlayer target = level.getServer().getPlayerList().getPlayer(tag.getUUID(TARGET_TAG));
        if (target == null || target.level() != level) {
            restore(horse);
            return;
        }

        // The freeze is reapplied every tick, so the horse stays held even if its AI flag or
        // target changes.
        horse.setNoAi(true);
        horse.getNavigation().stop();
        horse.setTarget(null);
        horse.setDeltaMovement(Vec3.ZERO);
        lookAt(horse, target);
        horse.hurtMarked = true;
    }

    @SubscribeEvent
    public static void onHorseSound(PlayLevelSoundEvent.AtEntity event) {
        if (!(event.getEntity() instanceof Horse horse)) return;
        if (horse.getPersistentData().getBoolean(FROZEN_TAG)) {
            event.setCanceled(true);
        }
    }

    private static Horse findHorse(ServerPlayer player) {
        if (player == null || !(player.level() instanceof ServerLevel level)) return null;
        if (!AlexWorldContext.isOverworldSurvivalPlayer(player)) return null;
        AABB area = player.getBoundingBox().inflate(TRIGGER_RADIUS);
        // Skipping frozen horses keeps a second trigger from saving the frozen flags as the
        // horse's originals.
        List<Horse> nearby = level.getEntitiesOfClass(Horse.class, area, horse ->
                horse.isAlive()
                        && !horse.isBaby()
                        && !horse.getPersistentData().getBoolean(FROZEN_TAG));
        return nearby.stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
    }

    private static void lookAt(Horse horse, ServerPlayer player) {
        Vec3 dir = player.getEyePosition().subtract(horse.getEyePosition());
        double horizontal = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        // Minecraft yaw 0 faces +Z, while atan2 measures from +X. For a player straight along +Z,
        // atan2 gives 90, and subtracting 90 leaves 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(dir.z, dir.x)) - 90.0D);
        // The sign is negated, so a player above the horse gives a negative, upward pitch.
        float pitch = (float) -Math.toDegrees(Math.atan2(dir.y, horizontal));
        horse.setYRot(yaw);
        horse.setYBodyRot(yaw);
        horse.setYHeadRot(yaw);
        horse.setXRot(pitch);
    }

    private static void restore(Horse horse) {
        CompoundTag tag = horse.getPersistentData();
        // A missing key reads as false, so the horse gets its AI back.
        horse.setNoAi(tag.getBoolean(ORIGINAL_NO_AI_TAG));
        if (tag.contains(ORIGINAL_SILENT_TAG)) { // a horse frozen before this key existed keeps its own state
            horse.setSilent(tag.getBoolean(ORIGINAL_SILENT_TAG));
        }
        // Removing the flag stops the tick and sound handlers and lets findHorse choose this horse
        // again.
        tag.remove(FROZEN_TAG);
        tag.remove(TARGET_TAG);
        tag.remove(EXPIRES_TAG);
        tag.remove(ORIGINAL_NO_AI_TAG);
        tag.remove(ORIGINAL_SILENT_TAG);
    }
}
