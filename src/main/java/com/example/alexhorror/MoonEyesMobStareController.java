/*
 * Keeps every server-side mob frozen and staring at the moon while MoonEyesController reports the
 * effect active for the mob's level. On each living tick the mob's no-AI and silent flags are
 * forced on, with their previous values saved once in persistent data. Its navigation, target and
 * velocity are then cleared and its body and head are turned toward the moon. When the effect is
 * off, the next tick puts the saved flags back, and a sound handler cancels entity-attached mob
 * sounds while the effect lasts.
 */
package com.example.alexhorror;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MoonEyesMobStareController {
    /**
     * Marker that the original flags have been saved; both saving and restoring check it first.
     */
    private static final String FROZEN_TAG = "alexhorror:moon_eyes_frozen";
    private static final String ORIGINAL_NO_AI_TAG = "alexhorror:moon_eyes_original_no_ai";
    private static final String ORIGINAL_SILENT_TAG = "alexhorror:moon_eyes_original_silent";

    private MoonEyesMobStareController() {
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity livingEntity = event.getEntity();
        if (!(livingEntity instanceof Mob mob) || livingEntity.m_9236_().m_5776_()) {
            return;
        }
        if (!(livingEntity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Runs on every tick while inactive, but restoreAi returns at once for mobs that carry no
        // marker.
        if (!MoonEyesController.isActive(level)) {
            restoreAi(mob);
            return;
        }

        freezeAi(mob);
        mob.m_21573_().m_26573_();
        mob.m_6710_(null);
        mob.m_20256_(Vec3.f_82478_);

        float celestialAngle = level.m_46942_(0.0F);
        Vec3 moonVector = moonDirection(celestialAngle);
        applyMoonPose(mob, moonVector);
        // Flags the entity so the zeroed velocity and new facing reach clients.
        livingEntity.f_19864_ = true;
    }

    @SubscribeEvent
    public static void onMobSound(PlayLevelSoundEvent.AtEntity event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof Mob mob) || !(mob.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (!MoonEyesController.isActive(level)) {
            return;
        }
        event.setCanceled(true);
    }

    private static void freezeAi(Mob mob) {
        CompoundTag data = mob.getPersistentData();
        // Only the first frozen tick records the originals; later ticks would otherwise overwrite
        // them with the forced true values.
        if (!data.m_128471_(FROZEN_TAG)) {
            data.m_128379_(FROZEN_TAG, true);
            data.m_128379_(ORIGINAL_NO_AI_TAG, mob.m_21525_());
            data.m_128379_(ORIGINAL_SILENT_TAG, mob.m_20067_());
        }
        mob.m_21557_(true);
        mob.m_20225_(true); // its own sounds play at its position, not as the AtEntity event cancelled above
    }

    private static void restoreAi(Mob mob) {
        CompoundTag data = mob.getPersistentData();
        if (!data.m_128471_(FROZEN_TAG)) {
            return;
        }
        mob.m_21557_(data.m_128471_(ORIGINAL_NO_AI_TAG));
        if (data.m_128441_(ORIGINAL_SILENT_TAG)) { // a mob frozen before this key existed keeps its own state
            mob.m_20225_(data.m_128471_(ORIGINAL_SILENT_TAG));
        }
        data.m_128473_(FROZEN_TAG);
        data.m_128473_(ORIGINAL_NO_AI_TAG);
        data.m_128473_(ORIGINAL_SILENT_TAG);
    }

    private static void applyMoonPose(Mob mob, Vec3 direction) {
        double horizontalLength = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
        // Example: celestialAngle 0.25 gives direction (1, ~0, 0), so atan2 is 0 degrees, yaw is
        // -90 and pitch is about 0, looking at the horizon.
        float yaw = (float) (Math.toDegrees(Math.atan2(direction.f_82481_, direction.f_82479_)) - 90.0);
        // Negated because in Minecraft a positive pitch looks downward.
        float pitch = (float) -Math.toDegrees(Math.atan2(direction.f_82480_, horizontalLength));

        mob.m_146922_(yaw);
        mob.m_5618_(yaw);
        mob.m_5616_(yaw);
        mob.m_146926_(pitch);
    }

    /**
     * Maps the 0..1 celestial angle to a unit vector in the X/Y plane: 0 gives (0, -1, 0),
     * straight down, and 0.5 gives (0, 1, 0), straight up.
     */
    static Vec3 moonDirection(float celestialAngle) {
        double angle = celestialAngle * Math.PI * 2.0;
        double y = -Math.cos(angle);
        double x = Math.sin(angle);
        return new Vec3(x, y, 0.0);
    }
}
