/*
 * Turns a player's view around to face a freshly spawned Alex entity, damages them, plays a snap
 * sound and briefly stuns them. trigger does the setup and records state in three static maps
 * keyed by UUID: a rotation animation for the player, a despawn countdown for the entity and a
 * stun that holds saved walk and fly speeds. Two END-phase server tick handlers count these down,
 * easing the turn over ROTATE_TICKS, discarding the entity after DESPAWN_TICKS and restoring
 * speeds after STUN_TICKS. Logout restores the speeds at once, and the maps are concurrent so the
 * loops can remove entries while iterating.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.registry.ModSounds;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class NeckSnapController {
    /**
     * Durations are counted in server ticks; 40 is two seconds at the normal 20 ticks per second.
     */
    private static final int STUN_TICKS = 40;
    private static final int DESPAWN_TICKS = 40;
    private static final float DAMAGE_AMOUNT = 6.0f;
    private static final double SPAWN_DISTANCE = 1.1;
    private static final int ROTATE_TICKS = 6;

    /**
     * Entity UUID to the ticks left before that entity is discarded.
     */
    private static final Map<UUID, Integer> DESPAWN_QUEUE = new ConcurrentHashMap<>();
    private static final Map<UUID, StunState> STUNNED = new ConcurrentHashMap<>();
    private static final Map<UUID, RotationState> ROTATING = new ConcurrentHashMap<>();

    /**
     * walkSpeed and flySpeed are the values to put back when the stun ends.
     */
    private static class StunState {
        private int ticksLeft;
        private final float walkSpeed;
        private final float flySpeed;

        StunState(int ticksLeft, float walkSpeed, float flySpeed) {
            this.ticksLeft = ticksLeft;
            this.walkSpeed = walkSpeed;
            this.flySpeed = flySpeed;
        }
    }

    /**
     * Start and target angles are fixed at creation; ticksLeft counts down from totalTicks.
     */
    private static class RotationState {
        private int ticksLeft;
        private final int totalTicks;
        private final float startYaw;
        private final float startPitch;
        private final float targetYaw;
        private final float targetPitch;

        RotationState(int ticksLeft, float startYaw, float startPitch, float targetYaw, float targetPitch) {
            this.ticksLeft = ticksLeft;
            this.totalTicks = ticksLeft;
            this.startYaw = startYaw;
            this.startPitch = startPitch;
            this.targetYaw = targetYaw;
            this.targetPitch = targetPitch;
        }
    }

    private NeckSnapController() {
    }

    /**
     * Fails with a code and spawns nothing if the player is null or dead, the spawn block fails
     * the headroom check, or entity creation fails; the sprint and velocity reset below still
     * apply on INVALID_SPAWN.
     */
    public static ControllerResult trigger(ServerPlayer player) {
        if (player == null || !player.m_6084_()) {
            return ControllerResult.failure("INVALID_PLAYER");
        }

        ServerLevel level = player.m_284548_();

        // Faces directly behind the player; for example, yaw 170 becomes 350, which wraps to -10.
        float newYaw = wrapYaw(player.m_146908_() + 180.0f);
        player.m_6858_(false);
        player.m_20256_(Vec3.f_82478_);
        player.f_19864_ = true;

        Vec3 forward = getFlatFacing(newYaw);
        // The spawn point lies 1.1 blocks along the new facing, at the player's feet height.
        Vec3 spawnPos = player.m_20182_().m_82549_(forward.m_82490_(SPAWN_DISTANCE));
        BlockPos spawnBlock = BlockPos.m_274561_(spawnPos.f_82479_, player.m_20186_(), spawnPos.f_82481_);

        if (!SpawnValidation.isSpawnPosValidWithHeadroom(level, spawnBlock)) {
            return ControllerResult.failure("INVALID_SPAWN");
        }

        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) {
            return ControllerResult.failure("CREATE_FAILED");
        }

        Vec3 playerEye = player.m_146892_();
        // Both points share the player's eye height, so dy is zero and lookPitch comes out as 0, a
        // level gaze.
        Vec3 alexEye = new Vec3(spawnPos.f_82479_, playerEye.f_82480_, spawnPos.f_82481_);
        float lookPitch = pitchTo(playerEye, alexEye);
        // The animation starts from the current view, not newYaw, so the tick handler turns the
        // player gradually.
        ROTATING.put(player.m_20148_(), new RotationState(
            ROTATE_TICKS,
            player.m_146908_(),
            player.m_146909_(),
            newYaw,
            lookPitch
        ));

        float preHealth = player.m_21223_();
        player.m_6469_(player.m_269291_().m_269425_(), DAMAGE_AMOUNT);
        // Make sure the full damage lands even if it was reduced
        float targetHealth = Math.max(0.0f, preHealth - DAMAGE_AMOUNT);
        // Only ever lowers health, never raises it, and the floor at 0 keeps it from going
        // negative.
        if (player.m_21223_() > targetHealth) {
            player.m_21153_(targetHealth);
        }
        playSnapSound(player);

        alex.m_7678_(spawnPos.f_82479_, player.m_20186_(), spawnPos.f_82481_, newYaw + 180.0f, 0.0f);
        // Replaces the yaw passed to the positioning call with one aimed at the player's eyes.
        float alexYaw = yawTo(alex.m_20182_(), player.m_146892_());
        alex.m_146922_(alexYaw);
        alex.m_5616_(alexYaw);
        alex.m_5618_(alexYaw);
        alex.setForcedGazeTarget(player);
        alex.m_20331_(true);
        alex.m_21557_(true);
        alex.m_20225_(true);
        alex.getPersistentData().m_128379_("suppress_laugh", true);
        level.m_7967_(alex);

        // Discarded by onServerTick after 40 ticks.
        DESPAWN_QUEUE.put(alex.m_20148_(), DESPAWN_TICKS);

        Abilities abilities = player.m_150110_();
        // On a repeated trigger the current speeds are already zero, so the first saved speeds are
        // carried over; otherwise the stun would later restore zero.
        StunState previous = STUNNED.get(player.m_20148_());
        STUNNED.put(player.m_20148_(), new StunState(
            STUN_TICKS,
            previous != null ? previous.walkSpeed : abilities.m_35947_(),
            previous != null ? previous.flySpeed : abilities.m_35942_()
        ));
        abilities.m_35948_(0.0f);
        abilities.m_35943_(0.0f);
        player.m_6885_();

        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Tick events fire in both START and END phases; handling END alone runs this once per
        // tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = event.getServer();
        if (server == null || DESPAWN_QUEUE.isEmpty()) {
            return;
        }

        // A value of 40 reaches 0 on the 40th tick; the entity is then searched in every level and
        // discarded, and the entry is dropped even if no level holds it.
        DESPAWN_QUEUE.forEach((uuid, ticksLeft) -> {
            int next = ticksLeft - 1;
            if (next > 0) {
                DESPAWN_QUEUE.put(uuid, next);
                return;
            }

            for (ServerLevel level : server.m_129785_()) {
                Entity entity = level.m_8791_(uuid);
                if (entity != null) {
                    entity.m_146870_();
                    break;
                }
            }

            DESPAWN_QUEUE.remove(uuid);
        });
    }

    @SubscribeEvent
    public static void onServerTickStun(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }

        if (!ROTATING.isEmpty()) {
            ROTATING.forEach((uuid, state) -> {
                // A player who is no longer online loses the pending turn.
                ServerPlayer player = server.m_6846_().m_11259_(uuid);
                if (player == null) {
                    ROTATING.remove(uuid);
                    return;
                }

                state.ticksLeft--;
                // Example with 6 total ticks: the first tick leaves 5, so t is 1/6 and eased is 1
                // - (5/6)^2, about 0.31; the sixth tick reaches t = 1.
                float t = 1.0f - (state.ticksLeft / (float) Math.max(1, state.totalTicks));
                float eased = easeOutQuad(Mth.m_14036_(t, 0.0f, 1.0f));
                float yaw = interpolateYaw(state.startYaw, state.targetYaw, eased);
                float pitch = Mth.m_14179_(eased, state.startPitch, state.targetPitch);
                applyRotation(player, yaw, pitch);

                if (state.ticksLeft <= 0) {
                    // Snaps to the exact target so the turn ends precisely on it despite float
                    // rounding.
                    applyRotation(player, state.targetYaw, state.targetPitch);
                    ROTATING.remove(uuid);
                }
            });
        }

        if (STUNNED.isEmpty()) {
            return;
        }

        // With 40 ticks the player is held still on 39 ticks and released on the 40th.
        STUNNED.forEach((uuid, state) -> {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player == null) {
                STUNNED.remove(uuid);
                return;
            }

            state.ticksLeft--;

            if (state.ticksLeft <= 0) {
                Abilities abilities = player.m_150110_();
                abilities.m_35948_(state.walkSpeed);
                abilities.m_35943_(state.flySpeed);
                // Pushes the restored speeds to the client.
                player.m_6885_();
                STUNNED.remove(uuid);
                return;
            }

            player.m_20256_(Vec3.f_82478_);
            player.m_6858_(false);
        });
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removing the entry here means the tick handler never restores this player again.
        StunState state = STUNNED.remove(event.getEntity().m_20148_());
        if (state != null) {
            Abilities abilities = event.getEntity().m_150110_();
            abilities.m_35948_(state.walkSpeed);
            abilities.m_35943_(state.flySpeed);
        }
    }

    /**
     * Sends the same sound three ways: a notify sound to the player, a level-wide playback at the
     * player's position, and a raw sound packet over the player's connection, logging after each
     * step.
     */
    private static void playSnapSound(ServerPlayer player) {
        SoundEvent snap = ModSounds.ALEX_SNAP_NECK.get();
        AlexHorrorMod.LOGGER.info("[NeckSnap] soundId={}", BuiltInRegistries.f_256894_.m_7981_(snap));

        player.m_6330_(snap, SoundSource.PLAYERS, 1.8f, 1.0f);
        AlexHorrorMod.LOGGER.info("[NeckSnap] playNotifySound sent");

        player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            snap, SoundSource.PLAYERS, 1.8f, 1.0f);
        AlexHorrorMod.LOGGER.info("[NeckSnap] playSound broadcast sent");

        Holder<SoundEvent> holder = BuiltInRegistries.f_256894_.m_263177_(snap);
        player.f_8906_.m_9829_(new ClientboundSoundPacket(
            holder,
            SoundSource.PLAYERS,
            player.m_20185_(),
            player.m_20186_(),
            player.m_20189_(),
            1.8f,
            1.0f,
            player.m_217043_().m_188505_()
        ));
        AlexHorrorMod.LOGGER.info("[NeckSnap] ClientboundSoundPacket sent");
    }

    /**
     * Unit vector on the ground plane for a yaw: 0 gives (0, 0, 1) and 90 gives (-1, 0, 0).
     */
    private static Vec3 getFlatFacing(float yaw) {
        float radians = (float) Math.toRadians(yaw);
        double x = -Mth.m_14031_(radians);
        double z = Mth.m_14089_(radians);
        return new Vec3(x, 0.0, z).m_82541_();
    }

    private static void applyRotation(ServerPlayer player, float yaw, float pitch) {
        // The client controls its own view angles, so they are sent through a teleport to the
        // player's unchanged position, and the server copy is updated to match.
        player.f_8906_.m_9774_(player.m_20185_(), player.m_20186_(), player.m_20189_(), yaw, pitch);
        player.m_146922_(yaw);
        player.m_5616_(yaw);
        player.m_5618_(yaw);
        player.m_146926_(pitch);
        player.f_19864_ = true;
    }

    private static float interpolateYaw(float start, float target, float t) {
        // Wrapping takes the shorter way round: from 170 to -170 the raw delta is -340, which
        // wraps to 20.
        float delta = Mth.m_14177_(target - start);
        return wrapYaw(start + delta * t);
    }

    private static float easeOutQuad(float t) {
        // Quadratic ease-out: the turn moves quickly at first and slows near the target.
        return 1.0f - (1.0f - t) * (1.0f - t);
    }

    private static float pitchTo(Vec3 from, Vec3 to) {
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Negated so that a target above gives a negative, upward pitch.
        return (float) -(Mth.m_14136_(dy, horizontal) * (180.0 / Math.PI));
    }

    private static float yawTo(Vec3 from, Vec3 to) {
        double dx = to.f_82479_ - from.f_82479_;
        double dz = to.f_82481_ - from.f_82481_;
        // atan2(-dx, dz) follows Minecraft's yaw convention: a target toward +Z gives 0 and a
        // target toward -X gives 90.
        return (float) (Mth.m_14136_(-dx, dz) * (180.0 / Math.PI));
    }

    /**
     * Java's % keeps the sign of the dividend, so both ends need a correction; 350 becomes -10 and
     * -350 becomes 10.
     */
    private static float wrapYaw(float yaw) {
        float wrapped = yaw % 360.0f;
        if (wrapped < -180.0f) {
            wrapped += 360.0f;
        }
        if (wrapped > 180.0f) {
            wrapped -= 360.0f;
        }
        return wrapped;
    }
}
