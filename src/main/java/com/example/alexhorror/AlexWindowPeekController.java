package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.sign.AlexEventObservationService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Window peek: Alex stands just outside a window of the player's base and looks in.
 * She vanishes a moment after the player sees her, or after a while unseen.
 */
@Mod.EventBusSubscriber(modid = AlexHorrorMod.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AlexWindowPeekController {
    private static final int SEARCH_RADIUS = 12;
    private static final int SEARCH_DOWN = 2;
    private static final int SEARCH_UP = 3;
    private static final double MIN_WINDOW_DISTANCE = 2.0D;

    private static final int MAX_TICKS = 20 * 20;
    // Once seen, she stays just long enough to be registered
    private static final int SEEN_LINGER_TICKS = 8;
    private static final double SEEN_DOT = 0.95D;
    private static final double MAX_SCENE_DISTANCE = 32.0D;
    private static final int MAX_GLASS_CROSSINGS = 3;

    private static final Map<UUID, Scene> ACTIVE = new HashMap<>();

    private AlexWindowPeekController() {
    }

    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }
        if (!player.m_6084_() || player.m_5833_()) {
            return ControllerResult.failure("INVALID_PLAYER");
        }
        if (ACTIVE.containsKey(player.m_20148_())) {
            return ControllerResult.failure("ALREADY_ACTIVE");
        }
        Placement placement = findWindowPlacement(level, player);
        if (placement == null) {
            return ControllerResult.failure("NO_WINDOW_NEARBY");
        }

        AlexEntity alex = ModEntities.ALEX.get().m_20615_(level);
        if (alex == null) {
            return ControllerResult.failure("CREATE_FAILED");
        }
        Vec3 anchor = Vec3.m_82539_(placement.stand());
        float yaw = placement.inward().m_122435_();
        alex.m_7678_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, yaw, 0.0F);
        alex.m_5616_(yaw);
        alex.m_21557_(true);
        alex.m_20331_(true);
        alex.m_20225_(true);
        alex.getPersistentData().m_128379_("suppress_laugh", true);
        alex.setForcedGazeTarget(player);
        if (!level.m_7967_(alex)) {
            return ControllerResult.failure("ADD_FAILED");
        }

        ACTIVE.put(player.m_20148_(), new Scene(level.m_46472_(), alex.m_20148_(), anchor, placement.glass()));
        AlexHorrorMod.LOGGER.info("[WindowPeek] started player={} alex={} glass={} stand={} facing={}",
                player.m_6302_(), alex.m_20148_(), formatPos(placement.glass()), formatPos(placement.stand()), placement.inward());
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null || ACTIVE.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<UUID, Scene>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Scene> entry = iterator.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            Scene scene = entry.getValue();
            String endReason = tickScene(player, scene);
            if (endReason != null) {
                discardAlex(server, scene);
                AlexHorrorMod.LOGGER.info("[WindowPeek] ended player={} reason={} ticks={}",
                        player != null ? player.m_6302_() : entry.getKey(), endReason, scene.ticks);
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Scene scene = ACTIVE.remove(player.m_20148_());
            if (scene != null && player.m_20194_() != null) {
                discardAlex(player.m_20194_(), scene);
            }
        }
    }

    /** Returns the reason the scene ended, or null while it goes on. */
    @Nullable
    private static String tickScene(@Nullable ServerPlayer player, Scene scene) {
        if (player == null || !player.m_6084_()) {
            return "PLAYER_GONE";
        }
        if (!(player.m_9236_() instanceof ServerLevel level) || !level.m_46472_().equals(scene.dimension)) {
            return "DIMENSION_CHANGED";
        }
        Entity entity = level.m_8791_(scene.alexId);
        if (!(entity instanceof AlexEntity alex) || !alex.m_6084_()) {
            return "ALEX_GONE";
        }
        scene.ticks++;
        alex.m_6034_(scene.anchor.f_82479_, scene.anchor.f_82480_, scene.anchor.f_82481_);
        alex.m_20256_(Vec3.f_82478_);

        if (!isWindowBlock(level.m_8055_(scene.glass))) {
            return "WINDOW_BROKEN";
        }
        if (alex.m_20182_().m_82554_(player.m_20182_()) > MAX_SCENE_DISTANCE) {
            return "PLAYER_LEFT";
        }
        if (scene.seenTick < 0 && isLookingAt(level, player, alex)) {
            scene.seenTick = scene.ticks;
            AlexHorrorMod.LOGGER.info("[WindowPeek] seen player={} ticks={}", player.m_6302_(), scene.ticks);
            AlexEventObservationService.recordDistantGlimpseVisual(player, "window_peek_seen", System.currentTimeMillis());
        }
        if (scene.seenTick >= 0 && scene.ticks - scene.seenTick >= SEEN_LINGER_TICKS) {
            return "SEEN";
        }
        if (scene.ticks >= MAX_TICKS) {
            return "TIMEOUT";
        }
        return null;
    }

    /**
     * Finds the nearest window block with open ground under the sky on its far side (away from the player),
     * where Alex can stand with her face at the glass and be seen from the player's eyes through it.
     * Windows in front of the player come first.
     */
    @Nullable
    private static Placement findWindowPlacement(ServerLevel level, ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        BlockPos origin = player.m_20183_();
        Placement best = null;
        double bestScore = Double.MAX_VALUE;
        for (int dx = -SEARCH_RADIUS; dx <= SEARCH_RADIUS; dx++) {
            for (int dz = -SEARCH_RADIUS; dz <= SEARCH_RADIUS; dz++) {
                for (int dy = -SEARCH_DOWN; dy <= SEARCH_UP; dy++) {
                    BlockPos glass = origin.m_7918_(dx, dy, dz);
                    if (!level.m_46749_(glass) || !isWindowBlock(level.m_8055_(glass))) {
                        continue;
                    }
                    Vec3 glassCenter = Vec3.m_82512_(glass);
                    double distance = glassCenter.m_82554_(eye);
                    if (distance < MIN_WINDOW_DISTANCE || distance > SEARCH_RADIUS) {
                        continue;
                    }
                    boolean inFront = look.m_82526_(glassCenter.m_82546_(eye).m_82490_(1.0D / distance)) > 0.5D;
                    double score = distance + (inFront ? 0.0D : 100.0D);
                    if (score >= bestScore) {
                        continue;
                    }
                    for (Direction outward : Direction.Plane.HORIZONTAL) {
                        // Out of the window means away from the player
                        if ((glassCenter.f_82479_ - eye.f_82479_) * outward.m_122429_()
                                + (glassCenter.f_82481_ - eye.f_82481_) * outward.m_122431_() <= 0.0D) {
                            continue;
                        }
                        BlockPos stand = findStandSpot(level, glass.m_121945_(outward));
                        if (stand == null || !canSeeThroughWindow(level, eye, Vec3.m_82539_(stand).m_82520_(0.0D, 1.6D, 0.0D))) {
                            continue;
                        }
                        bestScore = score;
                        best = new Placement(glass, stand, outward.m_122424_());
                        break;
                    }
                }
            }
        }
        return best;
    }

    /** Feet one or two blocks below the glass, so her head is level with it, on solid ground outdoors. */
    @Nullable
    private static BlockPos findStandSpot(ServerLevel level, BlockPos outside) {
        for (int drop = 1; drop <= 2; drop++) {
            BlockPos feet = outside.m_6625_(drop);
            if (SpawnValidation.isStandableSpawnPos(level, feet) && level.m_45527_(feet.m_7494_())) {
                return feet;
            }
        }
        if (SpawnValidation.isStandableSpawnPos(level, outside) && level.m_45527_(outside.m_7494_())) {
            return outside;
        }
        return null;
    }

    private static boolean isLookingAt(ServerLevel level, ServerPlayer player, AlexEntity alex) {
        Vec3 toAlex = alex.m_146892_().m_82546_(player.m_146892_());
        double length = toAlex.m_82553_();
        if (length < 1.0E-6D) {
            return true;
        }
        double dot = player.m_20154_().m_82541_().m_82526_(toAlex.m_82490_(1.0D / length));
        return dot >= SEEN_DOT && canSeeThroughWindow(level, player.m_146892_(), alex.m_146892_());
    }

    /** A clear ray, except for window blocks, which it passes through. */
    private static boolean canSeeThroughWindow(ServerLevel level, Vec3 from, Vec3 to) {
        if (to.m_82557_(from) < 1.0E-6D) {
            return true;
        }
        Vec3 dir = to.m_82546_(from).m_82541_();
        Vec3 start = from;
        for (int crossings = 0; crossings <= MAX_GLASS_CROSSINGS; crossings++) {
            BlockHitResult hit = level.m_45547_(new ClipContext(start, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
            if (hit.m_6662_() == HitResult.Type.MISS) {
                return true;
            }
            if (!isWindowBlock(level.m_8055_(hit.m_82425_()))) {
                return false;
            }
            // Continue from the far side of the glass block
            start = hit.m_82450_().m_82549_(dir.m_82490_(0.05D));
            BlockPos glass = hit.m_82425_();
            while (BlockPos.m_274446_(start).equals(glass)) {
                start = start.m_82549_(dir.m_82490_(0.1D));
            }
            if (start.m_82554_(from) >= to.m_82554_(from)) {
                return true;
            }
        }
        return false;
    }

    /** Glass blocks and panes of any colour. */
    private static boolean isWindowBlock(BlockState state) {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        return id != null && id.m_135815_().contains("glass");
    }

    private static void discardAlex(MinecraftServer server, Scene scene) {
        ServerLevel level = server.m_129880_(scene.dimension);
        if (level == null) {
            return;
        }
        Entity entity = level.m_8791_(scene.alexId);
        if (entity instanceof AlexEntity alex) {
            alex.clearForcedGazeTarget();
        }
        if (entity != null) {
            entity.m_146870_();
        }
    }

    private static String formatPos(BlockPos pos) {
        return pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }

    private record Placement(BlockPos glass, BlockPos stand, Direction inward) {
    }

    private static final class Scene {
        final ResourceKey<Level> dimension;
        final UUID alexId;
        final Vec3 anchor;
        final BlockPos glass;
        int ticks;
        int seenTick = -1;

        Scene(ResourceKey<Level> dimension, UUID alexId, Vec3 anchor, BlockPos glass) {
            this.dimension = dimension;
            this.alexId = alexId;
            this.anchor = anchor;
            this.glass = glass;
        }
    }
}
