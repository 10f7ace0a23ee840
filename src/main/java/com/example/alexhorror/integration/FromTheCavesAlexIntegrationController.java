/*
 * Stages brief appearances of a still, silent, invulnerable AlexEntity around another mod's
 * content: a pet omen where the player's resting cats or wolves stare at one spot, an aftermath
 * beside an entity judged purified, and a tunnel scene near a wall-digging entity. Debug commands
 * and a server tick scan every SCAN_INTERVAL_TICKS both end in startScene, which spawns Alex,
 * records a Scene in ACTIVE keyed by player UUID and, for natural scenes only, sets a per-type
 * cooldown. tickScenes then advances each scene every tick, turns Alex, and ends it on timeout, on
 * being spotted, or when the player or level is gone. cleanup discards Alex and any debug fixture,
 * and all state lives in static maps shared by every player.
 */
package com.example.alexhorror.integration;

import com.example.alexhorror.AlexEntityPresence;
import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.EventDirector;
import com.example.alexhorror.SpawnValidation;
import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.registry.ModEntities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Server-side From the Caves integration controller. */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FromTheCavesAlexIntegrationController {
    /**
     * scanNatural runs once per 10 server ticks, which is twice a second at the normal 20 ticks
     * per second.
     */
    private static final int SCAN_INTERVAL_TICKS = 10;
    /**
     * Scene lengths in ticks, compared against Scene.ticks in tickScenes; 100 ticks is 5 seconds,
     * 140 is 7 and 150 is 7.5.
     */
    private static final int PET_SCENE_TICKS = 100;
    private static final int PURIFIED_SCENE_TICKS = 140;
    private static final int TUNNEL_SCENE_TICKS = 150;
    /**
     * Cooldowns in game ticks: 20*60*60 = 72000 ticks is one hour, purified is 120000 (100
     * minutes) and tunnel is 168000 (140 minutes); only non-debug scenes set them.
     */
    private static final long PET_COOLDOWN_TICKS = 20L * 60L * 60L;
    private static final long PURIFIED_COOLDOWN_TICKS = 20L * 60L * 100L;
    private static final long TUNNEL_COOLDOWN_TICKS = 20L * 60L * 140L;
    /**
     * Written onto Alex's persistent data with the scene type's name, so a spawned Alex carries
     * which scene created it.
     */
    private static final String ALEX_MARKER = "alexhorror_from_the_caves_integration";
    /**
     * Set on the foreign entity only after a natural scene with it has started, so scanNatural
     * does not reuse the same purified entity or digger.
     */
    private static final String PURIFIED_HANDLED = "alexhorror_ftc_purified_handled";
    private static final String DIGGER_HANDLED = "alexhorror_ftc_digger_handled";

    private enum SceneType { PET_OMEN, PURIFIED_AFTERMATH, UNFINISHED_TUNNEL }

    /**
     * At most one scene per player: startScene refuses a player already present, and every path
     * that ends a scene removes the entry.
     */
    private static final Map<UUID, Scene> ACTIVE = new HashMap<>();
    /**
     * Each value is the absolute game time from which the next natural scene of that type may
     * start for that player; a missing entry counts as ready.
     */
    private static final Map<UUID, Long> PET_COOLDOWN = new HashMap<>();
    private static final Map<UUID, Long> PURIFIED_COOLDOWN = new HashMap<>();
    private static final Map<UUID, Long> TUNNEL_COOLDOWN = new HashMap<>();

    /**
     * Counts ticks since the last natural scan; reset to zero when a scan runs.
     */
    private static int scanTicks;

    private FromTheCavesAlexIntegrationController() {}

    /**
     * Places the pet omen 8 blocks along the player's full look vector, pitch included, and relies
     * on findStandable to settle it onto ground; debug mode skips the phase gate and the cooldown.
     */
    public static ControllerResult forcePetFixture(ServerPlayer player) {
        ControllerResult validation = validateDebugPlayer(player);
        if (!validation.success) return validation;
        Vec3 screen = player.getEyePosition().add(player.getLookAngle().normalize().scale(8.0));
        return startScene(player, SceneType.PET_OMEN, screen, null, true);
    }

    /** Player-scoped natural condition check; conditions "met" do not guarantee Alex spawns. */
    public static ControllerResult forceNaturalPetCheck(ServerPlayer player) {
        // Runs the same phase 1 to 3 and major-event checks as the natural scan but ignores the
        // pet cooldown, then needs a real pet formation from findPetOmenPoint.
        ControllerResult validation = validateDebugPlayer(player);
        if (!validation.success) return validation;
        ControllerResult gate = validateNaturalGate(player, 1, 3, false);
        if (!gate.success) return gate;
        Vec3 screen = findPetOmenPoint(player);
        if (screen == null) return ControllerResult.failure("NO_CONVERGING_TAMED_PETS");
        return startScene(player, SceneType.PET_OMEN, screen, null, true);
    }

    public static ControllerResult createPurifiedFixture(ServerPlayer player) {
        ControllerResult validation = validateDebugPlayer(player);
        if (!validation.success) return validation;
        ServerLevel level = player.serverLevel();
        // Fixture goes 3 blocks along +X and 1 up from the player, then findStandable searches
        // around that for ground.
        BlockPos spawn = findStandable(level, player.blockPosition().offset(3, 1, 0));
        if (spawn == null) return ControllerResult.failure("NO_FIXTURE_SPAWN");
        Sheep sheep = EntityType.SHEEP.create(level);
        if (sheep == null) return ControllerResult.failure("FIXTURE_CREATE_FAILED");
        sheep.moveTo(Vec3.atBottomCenterOf(spawn));
        sheep.finalizeSpawn(level, level.getCurrentDifficultyAt(spawn), MobSpawnType.COMMAND, null, null);
        // Adds the purified tag and the debug flag; the flag is what lets cleanup discard this
        // sheep when its scene ends.
        sheep.addTag("from_the_caves:purified");
        sheep.getPersistentData().putBoolean("alexhorror_debug_fixture", true);
        if (!level.addFreshEntity(sheep)) return ControllerResult.failure("FIXTURE_ADD_FAILED");
        AlexHorrorMod.LOGGER.info("[FromTheCavesIntegrationTrace] type=PURIFIED fixture_created player={} entity={} pos={}",
                player.getScoreboardName(), sheep.getUUID(), spawn);
        ControllerResult result = startPurifiedScene(player, sheep, true);
        // A fixture whose scene could not start is discarded at once so it does not stay in the
        // world.
        if (!result.success) {
            sheep.discard();
        }
        return result;
    }

    public static ControllerResult forcePurifiedCheck(ServerPlayer player) {
        ControllerResult validation = validateDebugPlayer(player);
        if (!validation.success) return validation;
        // Purified scenes need phase 2 to 3 and no Y limit, matching scanNatural.
        ControllerResult gate = validateNaturalGate(player, 2, 3, false);
        if (!gate.success) return gate;
        Entity nearest = findNearestPurified(player);
        if (nearest == null) return ControllerResult.failure("NO_PURIFIED_ENTITY");
        return startPurifiedScene(player, nearest, true);
    }

    public static ControllerResult createTunnelFixture(ServerPlayer player) {
        ControllerResult validation = validateDebugPlayer(player);
        if (!validation.success) return validation;
        ServerLevel level = player.serverLevel();
        // Resolves the digger type by the id held in FromTheCavesObservationService; a null result
        // means that type is not registered.
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(FromTheCavesObservationService.REVEAL_WALL_DIGGER_ID);
        if (type == null) return ControllerResult.failure("DIGGER_TYPE_MISSING");
        // Uses only the horizontal facing, so the fixture lands 8 blocks ahead at foot height
        // whatever the player's pitch.
        BlockPos spawn = findStandable(level, BlockPos.containing(player.position()
                .add(horizontalLook(player).scale(8.0))));
        if (spawn == null) return ControllerResult.failure("NO_FIXTURE_SPAWN");
        Entity digger = type.create(level);
        if (digger == null) return ControllerResult.failure("FIXTURE_CREATE_FAILED");
        digger.moveTo(Vec3.atBottomCenterOf(spawn));
        digger.getPersistentData().putBoolean("isDigger", true);
        // targetUUID ties the fixture to this player, which findNearestDigger checks when choosing
        // diggers.
        digger.getPersistentData().putUUID("targetUUID", player.getUUID());
        digger.getPersistentData().putBoolean("alexhorror_debug_fixture", true);
        // With AI off the digger stays where it was placed for the whole scene.
        if (digger instanceof Mob mob) mob.setNoAi(true);
        if (!level.addFreshEntity(digger)) return ControllerResult.failure("FIXTURE_ADD_FAILED");
        AlexHorrorMod.LOGGER.info("[FromTheCavesIntegrationTrace] type=UNFINISHED_TUNNEL fixture_created player={} entity={} pos={}",
                player.getScoreboardName(), digger.getUUID(), spawn);
        ControllerResult result = startTunnelScene(player, digger, true);
        if (!result.success) {
            digger.discard();
        }
        return result;
    }

    public static ControllerResult forceTunnelCheck(ServerPlayer player) {
        ControllerResult validation = validateDebugPlayer(player);
        if (!validation.success) return validation;
        // Tunnel scenes need phase 1 to 2 and the player below Y 50, the same rule scanNatural
        // applies.
        ControllerResult gate = validateNaturalGate(player, 1, 2, true);
        if (!gate.success) return gate;
        Entity nearest = findNearestDigger(player);
        if (nearest == null) return ControllerResult.failure("NO_NATIVE_DIGGER");
        return startTunnelScene(player, nearest, true);
    }

    public static String debugStatus() {
        // Counts scenes per type from ACTIVE; phaseReader only reports whether any scene is
        // running.
        long pet = ACTIVE.values().stream().filter(scene -> scene.type == SceneType.PET_OMEN).count();
        long purified = ACTIVE.values().stream()
                .filter(scene -> scene.type == SceneType.PURIFIED_AFTERMATH).count();
        long tunnel = ACTIVE.values().stream()
                .filter(scene -> scene.type == SceneType.UNFINISHED_TUNNEL).count();
        return "[FromTheCavesIntegrations] loaded=" + FromTheCavesObservationService.isInstalled()
                + " active=" + ACTIVE.size() + " pet=" + pet + " purified=" + purified
                + " tunnel=" + tunnel + " phaseReader=" + (ACTIVE.isEmpty() ? "idle" : "active");
    }

    /**
     * Discards every scene's Alex and fixture, then empties ACTIVE once after the loop so the map
     * is not changed while it is iterated; cooldowns are kept.
     */
    public static ControllerResult stopAll(MinecraftServer server) {
        if (server == null) return ControllerResult.failure("NO_SERVER");
        for (Scene scene : ACTIVE.values()) {
            cleanup(server, scene);
        }
        ACTIVE.clear();
        return ControllerResult.success();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both START and END phases; filtering to END makes the work run
        // once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        // Scenes advance before the isInstalled check, so running scenes still time out and clean
        // up even when isInstalled reports false.
        tickScenes(server);
        if (!FromTheCavesObservationService.isInstalled()) return;
        // Pre-increment makes the scan run on the 10th call, then the counter resets, giving scans
        // on ticks 10, 20, 30 and so on.
        if (++scanTicks < SCAN_INTERVAL_TICKS) return;
        scanTicks = 0;
        scanNatural(server);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Removing first and then cleaning up stops tickScenes from seeing the scene again after
        // logout.
        Scene scene = ACTIVE.remove(player.getUUID());
        if (scene != null && player.getServer() != null) {
            cleanup(player.getServer(), scene);
        }
    }

    /**
     * Tries tunnel, then purified, then pet omen for each idle player; a started tunnel or
     * purified scene skips the rest, and a player already in ACTIVE is skipped, so each player
     * gains at most one scene per scan.
     */
    private static void scanNatural(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!validTarget(player) || ACTIVE.containsKey(player.getUUID())) continue;
            long time = player.serverLevel().getGameTime();
            // An unavailable phase becomes -1 and skips the player, as does an active major event.
            int phase = FromTheCavesObservationService.phase(player.serverLevel()).orElse(-1);
            if (phase < 0 || EventDirector.hasActiveMajorEvent(player)) continue;

            Entity digger = findNearestDigger(player);
            // The debug flag read from the digger is passed as debugMode, so a fixture picked up
            // here sets no cooldown and is still discarded by cleanup.
            if (phase >= 1 && phase <= 2 && player.getY() < 50.0 && digger != null
                    && !digger.getPersistentData().getBoolean(DIGGER_HANDLED)
                    && cooldownReady(TUNNEL_COOLDOWN, player, time)
                    && startTunnelScene(player, digger,
                            digger.getPersistentData().getBoolean("alexhorror_debug_fixture")).success) {
                // Marked only after startTunnelScene succeeds, so a failed attempt can be retried
                // on a later scan.
                digger.getPersistentData().putBoolean(DIGGER_HANDLED, true);
                continue;
            }

            Entity purified = findNearestPurified(player);
            if (phase >= 2 && phase <= 3 && purified != null
                    && !purified.getPersistentData().getBoolean(PURIFIED_HANDLED)
                    && cooldownReady(PURIFIED_COOLDOWN, player, time)
                    && startPurifiedScene(player, purified,
                            purified.getPersistentData().getBoolean("alexhorror_debug_fixture")).success) {
                purified.getPersistentData().putBoolean(PURIFIED_HANDLED, true);
                continue;
            }

            // Pet omens carry no handled flag; only the cooldown, which startScene sets on
            // success, limits them, and a null point or failed start is ignored.
            if (phase >= 1 && phase <= 3 && cooldownReady(PET_COOLDOWN, player, time)) {
                Vec3 screen = findPetOmenPoint(player);
                if (screen != null) {
                    startScene(player, SceneType.PET_OMEN, screen, null, false);
                }
            }
        }
    }

    /**
     * Alex appears 5 blocks in front of the purified entity along its horizontal facing; an entity
     * at (0, 64, 0) facing +Z gives (0, 64, 5) before findStandable adjusts it.
     */
    private static ControllerResult startPurifiedScene(ServerPlayer player, Entity purified,
                                                       boolean debugMode) {
        Vec3 side = horizontalLook(purified).scale(5.0);
        Vec3 screen = purified.position().add(side);
        return startScene(player, SceneType.PURIFIED_AFTERMATH, screen, purified, debugMode);
    }

    /**
     * Alex stands 2.5 blocks from the digger on the player's side: player at (0, 64, 0) and digger
     * at (10, 64, 0) give away (10, 0, 0) and screen (7.5, 64, 0).
     */
    private static ControllerResult startTunnelScene(ServerPlayer player, Entity digger,
                                                     boolean debugMode) {
        Vec3 awayFromPlayer = digger.position().subtract(player.position());
        // When the two are within 0.1 blocks, normalizing the tiny vector would be meaningless, so
        // the player's look direction is used instead.
        if (awayFromPlayer.lengthSqr() < 0.01) awayFromPlayer = player.getLookAngle();
        Vec3 screen = digger.position().subtract(awayFromPlayer.normalize().scale(2.5));
        return startScene(player, SceneType.UNFINISHED_TUNNEL, screen, digger, debugMode);
    }

    private static ControllerResult startScene(ServerPlayer player, SceneType type, Vec3 screen,
                                               Entity foreign, boolean debugMode) {
        // Checks run in order: valid player, the other mod installed unless debug, no scene for
        // this player, a server, and no live Alex anywhere, before any entity is created.
        if (!validTarget(player)) return ControllerResult.failure("INVALID_PLAYER");
        if (!debugMode && !FromTheCavesObservationService.isInstalled()) {
            return ControllerResult.failure("FROM_THE_CAVES_NOT_LOADED");
        }
        if (ACTIVE.containsKey(player.getUUID())) return ControllerResult.failure("ALREADY_ACTIVE");
        MinecraftServer server = player.getServer();
        if (server == null) return ControllerResult.failure("NO_SERVER");
        // Keeps a single Alex on the server: a scene never starts while AlexEntityPresence reports
        // any live one.
        if (AlexEntityPresence.hasAnyLiveAlex(server)) {
            return ControllerResult.failure("ALEX_ALREADY_PRESENT");
        }

        ServerLevel level = player.serverLevel();
        BlockPos spawn = findStandable(level, BlockPos.containing(screen));
        if (spawn == null) return ControllerResult.failure("NO_VALID_ALEX_SPAWN");
        AlexEntity alex = ModEntities.ALEX.get().create(level);
        if (alex == null) return ControllerResult.failure("CREATE_FAILED");
        alex.moveTo(Vec3.atBottomCenterOf(spawn));
        // AI off, silent and invulnerable, so the controller alone positions and turns Alex and
        // nothing damages it mid-scene.
        alex.setNoAi(true);
        alex.setSilent(true);
        alex.setInvulnerable(true);
        alex.getPersistentData().putBoolean("suppress_laugh", true);
        alex.getPersistentData().putString(ALEX_MARKER, type.name());
        // In tunnel scenes Alex first faces the digger's eyes; every other scene, and a tunnel
        // with no foreign entity, faces the player.
        face(alex, type == SceneType.UNFINISHED_TUNNEL && foreign != null
                ? foreign.getEyePosition() : player.getEyePosition());
        // ACTIVE is written only after the entity is really added, so a failed add leaves no scene
        // behind.
        if (!level.addFreshEntity(alex)) return ControllerResult.failure("ADD_ENTITY_FAILED");

        Scene scene = new Scene(player.getUUID(), level.dimension(), type, alex.getUUID(),
                foreign == null ? null : foreign.getUUID(), debugMode);
        ACTIVE.put(player.getUUID(), scene);
        long time = level.getGameTime();
        if (!debugMode) {
            // Cooldown is current game time plus the type's length; a pet omen started at time
            // 1000 unlocks at 73000.
            cooldownMap(type).put(player.getUUID(), time + cooldownTicks(type));
        }
        AlexHorrorMod.LOGGER.info("[FromTheCavesIntegrationTrace] stage=start type={} player={} debug={} alex={} foreign={} spawn={}",
                type, player.getScoreboardName(), debugMode, alex.getUUID(), scene.foreignId, spawn);
        return ControllerResult.success();
    }

    /**
     * Walks ACTIVE through an explicit Iterator so finished scenes can be removed during the loop
     * without a ConcurrentModificationException.
     */
    private static void tickScenes(MinecraftServer server) {
        Iterator<Map.Entry<UUID, Scene>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Scene scene = iterator.next().getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(scene.playerId);
            ServerLevel level = server.getLevel(scene.dimension);
            // A missing or dead player or an unloaded dimension ends the scene and runs cleanup.
            if (player == null || level == null || !player.isAlive()) {
                cleanup(server, scene);
                iterator.remove();
                continue;
            }
            Entity entity = level.getEntity(scene.alexId);
            // If Alex is no longer found in the level the scene is dropped without cleanup.
            if (!(entity instanceof AlexEntity alex)) {
                iterator.remove();
                continue;
            }
            // Incremented before the checks, so the first tick a scene sees is 1.
            scene.ticks++;
            Entity foreign = scene.foreignId == null ? null : level.getEntity(scene.foreignId);
            // Tunnel timeline: ticks 1 to 44 Alex watches the digger; ticks 45 to 104 it keeps
            // watching and drifts toward the player; afterwards, or whenever the digger is
            // missing, it faces the player until tick 150.
            if (scene.type == SceneType.UNFINISHED_TUNNEL && scene.ticks < 45 && foreign != null) {
                face(alex, foreign.getEyePosition());
            } else if (scene.type == SceneType.UNFINISHED_TUNNEL && scene.ticks < 105 && foreign != null) {
                face(alex, foreign.getEyePosition());
                Vec3 delta = player.position().subtract(alex.position());
                // 16 is 4 squared: drifting stops once Alex is within 4 blocks horizontally; at
                // 0.025 blocks per tick the 60-tick window moves it at most 1.5 blocks.
                if (delta.horizontalDistanceSqr() > 16.0) {
                    Vec3 pull = delta.multiply(1.0, 0.0, 1.0).normalize().scale(0.025D);
                    alex.setPos(alex.getX() + pull.x, alex.getY(), alex.getZ() + pull.z);
                }
            } else {
                face(alex, player.getEyePosition());
            }
            // After a 10-tick grace period a pet omen ends as soon as the player's view points at
            // Alex's eyes.
            if (scene.type == SceneType.PET_OMEN && scene.ticks >= 10
                    && lookingAt(player, alex.getEyePosition())) {
                AlexHorrorMod.LOGGER.info("[FromTheCavesIntegrationTrace] stage=spotted type={} player={} ticks={}",
                        scene.type, player.getScoreboardName(), scene.ticks);
                // Once spotted, Alex simply vanishes.
                cleanup(server, scene);
                iterator.remove();
                continue;
            }
            // Every scene that is not ended earlier ends here once its type's duration is reached.
            if (scene.ticks >= duration(scene.type)) {
                AlexHorrorMod.LOGGER.info("[FromTheCavesIntegrationTrace] stage=finish type={} player={} ticks={}",
                        scene.type, player.getScoreboardName(), scene.ticks);
                cleanup(server, scene);
                iterator.remove();
            }
        }
    }

    /**
     * Searches a box 20 blocks wider than the player's bounding box, excludes the player, and
     * returns the closest entity isPurified accepts, or null.
     */
    private static Entity findNearestPurified(ServerPlayer player) {
        return player.serverLevel().getEntities(player,
                        player.getBoundingBox().inflate(20.0), FromTheCavesObservationService::isPurified)
                .stream().min((a, b) -> Double.compare(a.distanceToSqr(player), b.distanceToSqr(player)))
                .orElse(null);
    }

    /**
     * Searches 32 blocks out and keeps reveal-wall diggers that have no targetUUID or whose target
     * is this player, so a digger bound to someone else is never chosen.
     */
    private static Entity findNearestDigger(ServerPlayer player) {
        return FromTheCavesObservationService.nearbyForeignEntities(player.serverLevel(),
                        player.getBoundingBox().inflate(32.0)).stream()
                .filter(FromTheCavesObservationService::isRevealWallDigger)
                .filter(entity -> !entity.getPersistentData().hasUUID("targetUUID")
                        || player.getUUID().equals(entity.getPersistentData().getUUID("targetUUID")))
                .min((a, b) -> Double.compare(a.distanceToSqr(player), b.distanceToSqr(player)))
                .orElse(null);
    }

    /**
     * Only tame cats and wolves owned by this player within 14 blocks count, and only if nearly
     * still: horizontal speed squared under 0.0025 means under 0.05 blocks per tick.
     */
    private static Vec3 findPetOmenPoint(ServerPlayer player) {
        List<TamableAnimal> pets = player.serverLevel().getEntitiesOfClass(TamableAnimal.class,
                player.getBoundingBox().inflate(14.0),
                pet -> pet.isTame() && player.getUUID().equals(pet.getOwnerUUID())
                        && (pet instanceof Cat || pet instanceof Wolf)
                        && pet.getDeltaMovement().horizontalDistanceSqr() < 0.0025D);
        List<TamableAnimal> cats = pets.stream().filter(Cat.class::isInstance).toList();
        // At least two resting cats must be looking at the player's eyes; their average position
        // then sets the direction.
        if (cats.size() >= 2 && cats.stream().filter(cat -> lookingAt(cat, player.getEyePosition())).count() >= 2L) {
            // The point lies 5 blocks from the player, away from the cats: cats averaging (0, y,
            // 4) with the player at the origin give fromCats (0, 0, -4) and a point at (0, y, -5),
            // where their gaze continues past the player.
            Vec3 fromCats = player.position().subtract(averagePosition(cats));
            // When the cats' average sits on the player, the direction has no length, so the wolf
            // check runs instead.
            if (fromCats.horizontalDistanceSqr() > 0.01) {
                return player.position().add(fromCats.multiply(1.0, 0.0, 1.0).normalize().scale(5.0));
            }
        }

        List<TamableAnimal> wolves = pets.stream().filter(Wolf.class::isInstance).toList();
        // Checks wolf pairs in list order and takes the first pair whose horizontal facings nearly
        // match; unlike the cats, the wolves need not look at the player.
        for (int i = 0; i < wolves.size(); i++) {
            Vec3 look = horizontalLook(wolves.get(i));
            for (int j = i + 1; j < wolves.size(); j++) {
                Vec3 other = horizontalLook(wolves.get(j));
                // A dot product of at least 0.985 between unit vectors means the facings differ by
                // about 10 degrees or less.
                if (look.dot(other) >= 0.985D) {
                    Vec3 shared = look.add(other).normalize();
                    // The omen point is 7 blocks beyond the pair's midpoint along their averaged
                    // facing.
                    return wolves.get(i).position().add(wolves.get(j).position()).scale(0.5)
                            .add(shared.scale(7.0));
                }
            }
        }
        return null;
    }

    /**
     * True when the direction from the eyes to the point lies within about 20 degrees of the look
     * vector, since the cosine threshold is 0.94.
     */
    private static boolean lookingAt(Entity entity, Vec3 point) {
        Vec3 toPoint = point.subtract(entity.getEyePosition()).normalize();
        return entity.getLookAngle().normalize().dot(toPoint) >= 0.94D;
    }

    private static Vec3 horizontalLook(Entity entity) {
        // Drops the vertical part of the look; an entity looking nearly straight up or down leaves
        // under 0.1 blocks, and +Z is used instead.
        Vec3 look = entity.getLookAngle().multiply(1.0, 0.0, 1.0);
        return look.lengthSqr() < 0.01 ? new Vec3(0.0, 0.0, 1.0) : look.normalize();
    }

    /**
     * Callers pass at least two cats, so the division by the list size never divides by zero.
     */
    private static Vec3 averagePosition(List<TamableAnimal> animals) {
        Vec3 sum = Vec3.ZERO;
        for (TamableAnimal animal : animals) {
            sum = sum.add(animal.position());
        }
        return sum.scale(1.0 / animals.size());
    }

    /**
     * Searches squares of radius 0 to 3 around near, each column from 2 blocks above it, and
     * returns the first column whose ground SpawnValidation finds and accepts as standable; null
     * after all 7 by 7 columns fail.
     */
    private static BlockPos findStandable(ServerLevel level, BlockPos near) {
        for (int radius = 0; radius <= 3; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    BlockPos sky = near.offset(x, 2, z);
                    BlockPos ground = SpawnValidation.findGroundLevel(level, sky, 8, 5,
                            SpawnValidation.FloorRule.SOLID_NOT_LEAVES);
                    if (ground != null && SpawnValidation.isStandableSpawnPos(level, ground)) {
                        return ground;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Debug entry points also require the other mod and a living, non-spectator player.
     */
    private static ControllerResult validateDebugPlayer(ServerPlayer player) {
        if (!FromTheCavesObservationService.isInstalled()) {
            return ControllerResult.failure("FROM_THE_CAVES_NOT_LOADED");
        }
        if (!validTarget(player)) return ControllerResult.failure("INVALID_PLAYER");
        return ControllerResult.success();
    }

    /**
     * Phase bounds are inclusive; the failure code names the phase seen, for example
     * WRONG_FOREIGN_PHASE_4.
     */
    private static ControllerResult validateNaturalGate(ServerPlayer player, int minPhase,
                                                        int maxPhase, boolean requireUnder50) {
        int phase = FromTheCavesObservationService.phase(player.serverLevel()).orElse(-1);
        if (phase < 0) return ControllerResult.failure("PHASE_UNAVAILABLE");
        if (phase < minPhase || phase > maxPhase) {
            return ControllerResult.failure("WRONG_FOREIGN_PHASE_" + phase);
        }
        if (requireUnder50 && player.getY() >= 50.0) return ControllerResult.failure("NOT_BELOW_Y_50");
        if (EventDirector.hasActiveMajorEvent(player)) {
            return ControllerResult.failure("DIRECTOR_MAJOR_EVENT_ACTIVE");
        }
        return ControllerResult.success();
    }

    private static boolean validTarget(ServerPlayer player) {
        return player != null && player.isAlive() && !player.isSpectator();
    }

    /**
     * Ready once game time reaches the stored value; a player with no entry reads 0 and is always
     * ready.
     */
    private static boolean cooldownReady(Map<UUID, Long> cooldowns, ServerPlayer player, long time) {
        return time >= cooldowns.getOrDefault(player.getUUID(), 0L);
    }

    /**
     * Each scene type has its own map, so one type's cooldown never blocks another type.
     */
    private static Map<UUID, Long> cooldownMap(SceneType type) {
        return switch (type) {
            case PET_OMEN -> PET_COOLDOWN;
            case PURIFIED_AFTERMATH -> PURIFIED_COOLDOWN;
            case UNFINISHED_TUNNEL -> TUNNEL_COOLDOWN;
        };
    }

    private static long cooldownTicks(SceneType type) {
        return switch (type) {
            case PET_OMEN -> PET_COOLDOWN_TICKS;
            case PURIFIED_AFTERMATH -> PURIFIED_COOLDOWN_TICKS;
            case UNFINISHED_TUNNEL -> TUNNEL_COOLDOWN_TICKS;
        };
    }

    /**
     * Length in ticks after which tickScenes ends a scene of this type.
     */
    private static int duration(SceneType type) {
        return switch (type) {
            case PET_OMEN -> PET_SCENE_TICKS;
            case PURIFIED_AFTERMATH -> PURIFIED_SCENE_TICKS;
            case UNFINISHED_TUNNEL -> TUNNEL_SCENE_TICKS;
        };
    }

    /**
     * Alex is always discarded if found; the foreign entity is discarded only in debug scenes and
     * only when it carries the fixture flag, so natural entities stay.
     */
    private static void cleanup(MinecraftServer server, Scene scene) {
        ServerLevel level = server.getLevel(scene.dimension);
        // With the dimension unloaded nothing can be looked up, so nothing is discarded.
        if (level == null) return;
        Entity alex = level.getEntity(scene.alexId);
        if (alex != null) {
            alex.discard();
        }
        if (scene.debug && scene.foreignId != null) {
            Entity foreign = level.getEntity(scene.foreignId);
            if (foreign != null && foreign.getPersistentData()
                    .getBoolean("alexhorror_debug_fixture")) {
                foreign.discard();
            }
        }
    }

    /**
     * Points the entity at focus using yaw 0 as +Z; 57.2957763671875 converts radians to degrees,
     * and a target due +X gives yaw -90.
     */
    private static void face(Entity entity, Vec3 focus) {
        Vec3 delta = focus.subtract(entity.getEyePosition());
        float yaw = (float) (Mth.atan2(-delta.x, delta.z) * 57.2957763671875);
        // Pitch is negated so a focus above the eyes yields a negative pitch, looking up.
        float pitch = (float) -(Mth.atan2(delta.y, Math.sqrt(delta.x * delta.x + delta.z * delta.z)) * 57.2957763671875);
        entity.setYRot(yaw);
        entity.setXRot(pitch);
        // Setting the previous-tick rotations too makes the turn instant rather than interpolated
        // over the next frame.
        entity.yRotO = yaw;
        entity.xRotO = pitch;
        // Mobs also turn head and body so the whole model faces the same way.
        if (entity instanceof Mob mob) {
            mob.setYHeadRot(yaw);
            mob.setYBodyRot(yaw);
        }
    }

    /**
     * Holds UUIDs and a dimension key rather than entity references, so tickScenes looks entities
     * up every tick and treats unloaded or removed ones as missing.
     */
    private static final class Scene {
        private final UUID playerId;
        private final ResourceKey<Level> dimension;
        private final SceneType type;
        private final UUID alexId;
        private final UUID foreignId;
        private final boolean debug;
        /**
         * Only ticks changes after construction; tickScenes increments it once per server tick.
         */
        private int ticks;

        private Scene(UUID playerId, ResourceKey<Level> dimension, SceneType type, UUID alexId,
                      UUID foreignId, boolean debug) {
            this.playerId = playerId;
            this.dimension = dimension;
            this.type = type;
            this.alexId = alexId;
            this.foreignId = foreignId;
            this.debug = debug;
        }
    }
}
