/*
 * Server-side mob that takes on a player's name, UUID and skin textures, walks to the nearest
 * exposed block face, tunnels away from it, and reacts when a nearby player looks straight at it.
 * Identity and animation flags reach clients through synced entity data. All behaviour runs from
 * m_8107_, which picks one branch per call: a strip-mining trap pose, block placement, staring,
 * mining or idle wall search. Tunnelling scores mine, walk and descend options against a short
 * history of recent steps, and block breaking is delegated to a Forge FakePlayer built from the
 * copied profile. Being looked at leads to staring, stacking three blocks, an optional warning
 * sign and removal.
 */
package com.example.alexhorror.entity;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.sign.SignTextWriter;
import com.example.alexhorror.voice.VoiceClipStore;
import com.example.alexhorror.voice.VoicePlaybackService;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;

import org.jetbrains.annotations.Nullable;

/**
 * Fake player miner that can use a player's actual name and UUID for skin resolution.
 */
public class FakePlayerMinerEntity extends PathfinderMob implements FakePlayerAnimationState, FakePlayerSkinProvider {
    
    /**
     * Public and non-final, unlike the other tuning values, so it can be changed from outside;
     * handleStaring compares stareTicks against it, so with 40 the wall starts on the 40th staring
     * call.
     */
    public static int STARE_DURATION = 40; // 2 seconds when face to face
    private static final double BASE_SPEED = 0.25;
    private static final double MAX_DISTANCE_FROM_PLAYER = 40.0; // Must be within this range
    /**
     * Compared with the int teleportCheckTicks, so the distance test in m_8107_ runs on every
     * 100th call and the counter then restarts at zero.
     */
    private static final double TELEPORT_CHECK_INTERVAL = 100.0; // Check every 5 seconds
    /**
     * startStaring replaces the remaining count with DETECTED_DESPAWN_TIME once instead of adding
     * to it: a miner first spotted after 1000 calls goes from 1400 calls left to 4800.
     */
    private static final int BASE_DESPAWN_TIME = 2400; // 2 minutes
    private static final int DETECTED_DESPAWN_TIME = 4800; // 4 minutes if detected
    /**
     * teleportNearPlayer skips any spot whose direction from the player's eyes is within this many
     * degrees of the look vector, meaning a dot product above cos 70° ≈ 0.342.
     */
    private static final double TELEPORT_AVOID_FOV = 70.0; // Field of view to avoid player seeing teleport
    /**
     * Measured between the player's look vector and the eye-to-eye vector. At 10 blocks away, 1
     * block off-axis gives about 5.7° and triggers; 2 blocks off gives about 11.3° and does not.
     */
    private static final double PLAYER_LOOK_TRIGGER_FOV = 10.0; // Player must look within this angle of the miner
    /**
     * Only the x and z loops of findNearestWall use this as their upper bound; their lower bound
     * is the literal -15, and y spans -3 to 3 on its own.
     */
    private static final double WALL_SEARCH_RADIUS = 15.0; // Find nearby walls
    private static final int MINING_HIT_SOUND_INTERVAL = 4;
    private static final int MINING_SWING_INTERVAL = 6;
    /**
     * Squared thresholds: 0.16 is 0.4² and 0.01 is 0.1². ADVANCE_DIRECT_SPEED is instead a
     * per-call movement cap, used by both the direct step and the descent drift.
     */
    private static final double ADVANCE_ARRIVAL_DISTANCE_SQR = 0.16; // 0.4 blocks
    private static final double ADVANCE_DIRECT_SPEED = 0.16;
    private static final double ADVANCE_STUCK_DISTANCE_SQR = 0.01; // 0.1 blocks
    private static final int ADVANCE_STUCK_REPLAN_TICKS = 40;
    private static final int ADVANCE_STUCK_ABANDON_TICKS = 80;
    /**
     * scoreContinuation samples up to five cells beyond a candidate cell, stopping at the first
     * minable block, fall or obstacle.
     */
    private static final int ROUTE_LOOKAHEAD_BLOCKS = 5;
    /**
     * Caps recentTunnelSteps; rememberTunnelStep drops the oldest entries once it holds more than
     * ten.
     */
    private static final int RECENT_TUNNEL_HISTORY_LIMIT = 10;
    /**
     * Descent timings: the miner first looks at the landing for DESCENT_LOOK_TICKS calls.
     * DESCENT_MAX_TICKS counts those calls too, and landings are searched at most DESCENT_MAX_DROP
     * cells down.
     */
    private static final int DESCENT_LOOK_TICKS = 12;
    private static final int DESCENT_MAX_DROP = 8;
    private static final int DESCENT_MAX_TICKS = 100;
    /**
     * Calls spent stationary before the first placement; buildWallAndHide sets it and
     * handleBlockPlacement counts it down before blockPlacementTimer starts.
     */
    private static final int PLACEMENT_PREP_TICKS = 8;
    /**
     * Voice cooldowns are in calls (seconds × 20). Playback stops after three successful clips;
     * the 0.035 chance applies only on calls that pass every other gate, so about one in 29 such
     * calls plays.
     */
    private static final int VOICE_PLAYBACK_MAX_COUNT = 3;
    private static final int VOICE_PLAYBACK_MIN_INITIAL_COOLDOWN = 5 * 20;
    private static final int VOICE_PLAYBACK_MAX_INITIAL_COOLDOWN = 15 * 20;
    private static final int VOICE_PLAYBACK_MIN_COOLDOWN = 15 * 20;
    private static final int VOICE_PLAYBACK_MAX_COOLDOWN = 35 * 20;
    private static final int VOICE_PLAYBACK_RETRY_COOLDOWN = 8 * 20;
    private static final double VOICE_PLAYBACK_MAX_DISTANCE_SQR = 24.0 * 24.0;
    private static final float VOICE_PLAYBACK_CHANCE = 0.035f;
    private static final boolean DEBUG_MINER = true;
    
    // Use synced data for client-side rendering
    private static final EntityDataAccessor<String> DATA_PLAYER_NAME = 
        SynchedEntityData.m_135353_(FakePlayerMinerEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Stays Optional.empty() until setPlayerData runs, either directly or from m_7378_;
     * getPlayerProfile returns null while it is empty.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_PLAYER_UUID = 
        SynchedEntityData.m_135353_(FakePlayerMinerEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Boolean> DATA_IS_SLIM = 
        SynchedEntityData.m_135353_(FakePlayerMinerEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_IS_MINING = 
        SynchedEntityData.m_135353_(FakePlayerMinerEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_IS_PLACING = 
        SynchedEntityData.m_135353_(FakePlayerMinerEntity.class, EntityDataSerializers.f_135035_);
    /**
     * An empty string means no value: applySkinProperties skips an empty texture value, and
     * m_7380_ leaves both keys out of the saved tag when they are empty.
     */
    private static final EntityDataAccessor<String> DATA_SKIN_TEXTURE_VALUE = 
        SynchedEntityData.m_135353_(FakePlayerMinerEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_SKIN_TEXTURE_SIGNATURE = 
        SynchedEntityData.m_135353_(FakePlayerMinerEntity.class, EntityDataSerializers.f_135030_);
    
    private UUID targetPlayerUUID;
    /**
     * Built in setPlayerData; where that never ran, getPlayerProfile builds it lazily from the
     * synced name and UUID and keeps it from then on.
     */
    private GameProfile playerProfile;
    private boolean isStaring = false;
    private int stareTicks = 0;
    private Player stareTarget = null;
    private boolean isMining = false;
    private boolean needsToFindWall = true;
    private BlockPos wallPosition = null;
    private Direction miningDirection = null;
    /**
     * Integer.MIN_VALUE is a sentinel meaning "use the current block Y". Otherwise getTunnelOrigin
     * pins the tunnel row to this height, so jumps or bobbing don't shift which cells are probed.
     */
    private int tunnelBaseY = Integer.MIN_VALUE;
    private BlockPos currentMiningBlock = null;
    private int miningTicks = 0;
    private boolean atWall = false;
    /**
     * Sum of the per-call values from m_60625_ for currentMiningBlock; the block breaks once it
     * reaches 1.0, and clearActiveMiningBlock resets it to zero.
     */
    private float miningProgress = 0.0f;
    private BlockPos approachPosition = null;
    private int approachRepathCooldown = 0;
    private int tunnelRepathCooldown = 0;
    /**
     * Kept between calls and rebuilt only when the copied UUID or name changes, so
     * FakePlayerFactory keeps being asked with the same profile object.
     */
    private GameProfile miningLogicProfile = null;
    /**
     * -1 means no crack stage has been sent yet for the current block; tickActiveMiningBlock sends
     * a stage only when the computed value differs from this.
     */
    private int miningCrackStage = -1;
    private int miningHitSoundTicks = 0;
    private boolean advancingTunnel = false;
    private BlockPos advanceTarget = null;
    private int advanceDirectTicks = 0;
    private int advanceStuckTicks = 0;
    private Vec3 lastAdvancePosition = null;
    private boolean descendingTunnel = false;
    private BlockPos descentStepTarget = null;
    private BlockPos descentLandingTarget = null;
    private int descentLookTicks = 0;
    private int descentTicks = 0;
    /**
     * Bounded history of (origin, direction) pairs where tunnel moves ended; scoreContinuation
     * penalises routes that revisit them, and startMining clears it for each new wall.
     */
    private final Deque<TunnelStep> recentTunnelSteps = new ArrayDeque<>();
    private boolean isPlacingBlocks = false;
    private int blockPlacementTimer = 0;
    private int blockPlacementPrepTicks = 0;
    private int blocksPlaced = 0;
    /**
     * The block item held while building; handleBlockPlacement replaces it only when the matching
     * block's item changes.
     */
    private ItemStack placementStack = ItemStack.f_41583_;
    /**
     * Warning-sign request recorded by startStaring: a single flag, the miner's block position at
     * that moment, and the player whose position and facing tryPlaceWarningSign prefers.
     */
    private boolean shouldPlaceWarningSign = false;
    private BlockPos warningSignPos = null;
    private UUID warningPlayerUUID = null;
    private int despawnTimer = BASE_DESPAWN_TIME;
    private boolean wasDetected = false;
    private int teleportCheckTicks = 0;
    private int debugLogTicks = 0;
    /**
     * Starts at the minimum initial cooldown, so no clip can play in the first 100 calls, even
     * before startMining sets a random one.
     */
    private int voicePlaybackCooldownTicks = VOICE_PLAYBACK_MIN_INITIAL_COOLDOWN;
    private int voicePlaybackCount = 0;

    /**
     * Equips Items.f_42385_ in the main hand; startMining re-equips the same item after building
     * swapped in blocks, and m_6153_ drops it.
     */
    public FakePlayerMinerEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_21530_();
        this.m_20242_(false);
        // Equip the mining tool
        this.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42385_));
        // Tags that exclude this entity from animation mods
        this.m_20049_("no_animations");
        this.m_20049_("vanilla_animations");
        this.m_20049_("exclude_animations");
        this.m_20049_("fresh_animations_exclude");
        this.m_20049_("alexhorror_fake_player_miner");
    }
    
    /**
     * Seeds every synced value with an empty or false default. getPlayerProfile and
     * applySkinProperties treat those defaults as "no identity" and "no skin" respectively.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_PLAYER_NAME, "");
        this.f_19804_.m_135372_(DATA_PLAYER_UUID, Optional.empty());
        this.f_19804_.m_135372_(DATA_IS_SLIM, false);
        this.f_19804_.m_135372_(DATA_IS_MINING, false);
        this.f_19804_.m_135372_(DATA_IS_PLACING, false);
        this.f_19804_.m_135372_(DATA_SKIN_TEXTURE_VALUE, "");
        this.f_19804_.m_135372_(DATA_SKIN_TEXTURE_SIGNATURE, "");
    }
    
    @Override
    protected void m_8099_() {
        // No goals; behaviour is driven from m_8107_ so the miner can stop when a player looks at it.
    }

    /**
     * Name-based (version 3) UUID of "OfflinePlayer:" + name in UTF-8, so the same name always
     * gives the same UUID; a null name arrives here as "" from the five-argument overload.
     */
    private static UUID offlineUUIDForName(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Passes null textures, which setPlayerData stores as empty strings, so the profile gets no
     * textures property.
     */
    public void setPlayerData(String name, UUID uuid, boolean isSlim) {
        setPlayerData(name, uuid, isSlim, null, null);
    }

    /**
     * Normalises its input: a null name becomes "", and a null UUID becomes the offline UUID for
     * that name. It then writes all synced fields, rebuilds the profile and makes the name
     * visible.
     */
    public void setPlayerData(String name, UUID uuid, boolean isSlim, String skinTextureValue, String skinTextureSignature) {
        if (name == null) name = "";
        if (uuid == null) {
            uuid = offlineUUIDForName(name);
            AlexHorrorMod.LOGGER.debug(
                "[FakePlayer] skin fallback to offline UUID for {}", name);
        }
        this.f_19804_.m_135381_(DATA_PLAYER_NAME, name);
        this.f_19804_.m_135381_(DATA_PLAYER_UUID, Optional.of(uuid));
        this.f_19804_.m_135381_(DATA_IS_SLIM, isSlim);
        this.f_19804_.m_135381_(DATA_SKIN_TEXTURE_VALUE, skinTextureValue != null ? skinTextureValue : "");
        this.f_19804_.m_135381_(DATA_SKIN_TEXTURE_SIGNATURE, skinTextureSignature != null ? skinTextureSignature : "");
        this.targetPlayerUUID = uuid;
        this.playerProfile = new GameProfile(uuid, name);
        // Must come after the synced writes above, because applySkinProperties reads the texture
        // value and signature back from synced data, not from the arguments.
        applySkinProperties(this.playerProfile);
        this.m_6593_(Component.m_237113_(name));
        this.m_20340_(true);
    }

    /**
     * Always uses the offline UUID derived from the name, even when the named player has a real
     * account UUID.
     */
    public void setPlayerData(String name, boolean isSlim) {
        UUID uuid = offlineUUIDForName(name);
        setPlayerData(name, uuid, isSlim);
    }

    public String getSkinTextureValue() {
        return this.f_19804_.m_135370_(DATA_SKIN_TEXTURE_VALUE);
    }

    public String getSkinTextureSignature() {
        return this.f_19804_.m_135370_(DATA_SKIN_TEXTURE_SIGNATURE);
    }
    
    public String getPlayerName() {
        return this.f_19804_.m_135370_(DATA_PLAYER_NAME);
    }
    
    public Optional<UUID> getPlayerUUID() {
        return this.f_19804_.m_135370_(DATA_PLAYER_UUID);
    }
    
    @Override
    public boolean isSlimModel() {
        return this.f_19804_.m_135370_(DATA_IS_SLIM);
    }

    /**
     * Reads the synced flag, not the isMining field: during tunnel advance or descent isMining
     * stays true while this flag is written false.
     */
    @Override
    public boolean isMiningActive() {
        // Return synced data so client-side rendering works
        return this.f_19804_.m_135370_(DATA_IS_MINING);
    }

    @Override
    public boolean isFleeingActive() {
        return false;
    }

    /**
     * Returns the raw miningTicks field, not synced data; it rises once per call while a block is
     * being dug or while the trap pose is active.
     */
    @Override
    public int getMiningTicks() {
        return miningTicks;
    }

    @Override
    public FakePlayerAnimationState.MiningAnimationStyle getMiningAnimationStyle() {
        return FakePlayerAnimationState.MiningAnimationStyle.VANILLA_SWING;
    }

    @Override
    public boolean isPlacingBlocksActive() {
        // Return synced data so client-side rendering works
        return this.f_19804_.m_135370_(DATA_IS_PLACING);
    }
    
    @Override
    public boolean m_6052_() {
        return true;
    }
    
    @Override
    public boolean m_20151_() {
        return true;
    }

    /**
     * Returns the cached profile if present. Otherwise it builds one from synced data, or returns
     * null when the UUID is absent or the name empty, as after m_8097_'s defaults.
     */
    @Override
    @Nullable
    public GameProfile getPlayerProfile() {
        if (this.playerProfile != null) return this.playerProfile;

        Optional<UUID> optUuid = getPlayerUUID();
        String name = getPlayerName();

        if (optUuid.isEmpty() || name == null || name.isEmpty()) return null;

        this.playerProfile = new GameProfile(optUuid.get(), name);
        applySkinProperties(this.playerProfile);
        return this.playerProfile;
    }

    /**
     * Replaces any existing textures property with the synced value, attaching the signature only
     * when it is non-empty; a null profile or empty value leaves the profile untouched.
     */
    private void applySkinProperties(GameProfile profile) {
        if (profile == null) return;
        String value = getSkinTextureValue();
        if (value == null || value.isEmpty()) return;
        String signature = getSkinTextureSignature();
        profile.getProperties().removeAll("textures");
        if (signature != null && !signature.isEmpty()) {
            profile.getProperties().put("textures", new Property("textures", value, signature));
        } else {
            profile.getProperties().put("textures", new Property("textures", value));
        }
    }
    
    /**
     * Per-call driver. The order matters: the trap pose bypasses everything, despawn and player
     * checks run next, then cooldowns and teleport, then exactly one of placement, staring, mining
     * or idle, and finally the voice check.
     */
    @Override
    public void m_8107_() {
        // Keep head rotation in line with the body
        this.m_21203_();
        
        super.m_8107_();
        
        if (this.m_9236_().f_46443_) {
            return;
        }

        // When this persistent flag is set, the miner freezes in a mining pose: motion is zeroed
        // and miningTicks still advances for the animation. Despawn, teleport and every other
        // behaviour are skipped.
        if (this.getPersistentData().m_128471_("alexhorror_strip_mining_trap_fake_miner")) {
            this.f_19804_.m_135381_(DATA_IS_PLACING, false);
            this.f_19804_.m_135381_(DATA_IS_MINING, true);
            this.miningTicks++;
            this.m_20256_(Vec3.f_82478_);
            return;
        }

        if (this.m_8077_() && !this.m_20151_()) {
            this.m_20340_(true);
        }

        // Logs a state snapshot every 40 calls; the counter runs regardless of DEBUG_MINER.
        debugLogTicks++;
        if (debugLogTicks >= 40) {
            debugLogTicks = 0;
            AlexHorrorMod.LOGGER.info("[MinerDebug] tick={} state(stare={}, mining={}, placing={}, advancing={}) pos={} yaw={} wall={} approach={} target={} miningTicks={} crackStage={}",
                f_19797_,
                isStaring,
                isMining,
                isPlacingBlocks,
                advancingTunnel,
                m_20183_(),
                m_146908_(),
                wallPosition,
                approachPosition,
                currentMiningBlock,
                miningTicks,
                miningCrackStage);
        }
        
        // Despawn timer
        despawnTimer--;
        
        // clearActiveMiningBlock runs before m_146870_ so that a crack overlay sent for
        // currentMiningBlock is reset to -1 instead of being left on the block.
        if (despawnTimer <= 0) {
            clearActiveMiningBlock();
            this.m_146870_();
            return;
        }
        
        // Find nearest player within range
        Player nearestPlayer = findNearestPlayer();
        
        // Despawn if no player is nearby (safety check)
        if (nearestPlayer == null) {
            // findNearestPlayer searches a 64-block radius, so the miner removes itself on the
            // first call with nobody in that range.
            clearActiveMiningBlock();
            this.m_146870_();
            return;
        }
        
        // Tick cooldowns and periodically teleport closer if too far (only when the player can't see the miner)
        teleportCheckTicks++;
        // Cooldowns tick down before the state handlers run, so a handler that sets
        // approachRepathCooldown to 10 next sees 9 on the following call.
        if (approachRepathCooldown > 0) {
            approachRepathCooldown--;
        }
        if (tunnelRepathCooldown > 0) {
            tunnelRepathCooldown--;
        }
        if (voicePlaybackCooldownTicks > 0) {
            voicePlaybackCooldownTicks--;
        }
        // Teleport only happens when the player is more than 40 blocks away and m_142582_ is false
        // for this miner; otherwise the interval simply restarts.
        if (teleportCheckTicks >= TELEPORT_CHECK_INTERVAL) {
            teleportCheckTicks = 0;
            double dist = this.m_20270_(nearestPlayer);
            if (dist > MAX_DISTANCE_FROM_PLAYER && !nearestPlayer.m_142582_(this)) {
                // Teleport to be closer, but only if player is not looking
                teleportNearPlayer(nearestPlayer);
            }
        }
        
        // Handle block placement animation (has priority)
        if (isPlacingBlocks) {
            // Placement wins over every other state and returns early, so neither staring nor the
            // voice check runs while blocks are being stacked.
            this.f_19804_.m_135381_(DATA_IS_PLACING, true);
            this.f_19804_.m_135381_(DATA_IS_MINING, false);
            handleBlockPlacement();
            return;
        }
        
        // Sync placing state
        this.f_19804_.m_135381_(DATA_IS_PLACING, false);
        
        // Handle staring behavior if face to face
        if (isStaring) {
            this.f_19804_.m_135381_(DATA_IS_MINING, false);
            handleStaring(nearestPlayer);
        } else if (isMining) {
            handleMining(nearestPlayer);
        } else {
            this.f_19804_.m_135381_(DATA_IS_MINING, false);
            handleIdle(nearestPlayer);
        }

        // Runs after the staring, mining and idle branches alike; the method itself returns unless
        // isMining is set and nothing has detected the miner.
        maybePlayCopiedVoiceClip(nearestPlayer);
    }
    
    /**
     * Idle is a wall search: a look from the player starts staring; otherwise it keeps a valid
     * wall and an approach cell, paths there, and on arrival faces the wall and starts mining.
     */
    private void handleIdle(Player player) {
        // Check if player is face to face with miner
        if (isPlayerLookingAt(player)) {
            startStaring(player);
            return;
        }
        
        // Find wall if needed
        if (needsToFindWall && !isMining) {
            // A cached wall is reused only while isWallPosition still holds for it. A new wall
            // invalidates the approach cell chosen for the old one.
            if (wallPosition == null || !isWallPosition(wallPosition)) {
                wallPosition = findNearestWall();
                approachPosition = null;
            }

            if (wallPosition == null) return;

            BlockPos approach = approachPosition;
            if (approach == null || !isValidApproachPos(approach)) {
                approach = findApproachPosForWall(wallPosition);
                approachPosition = approach; // may be null -> keep searching
            }
            // No standable air cell beside the wall: everything is cleared so the next call runs
            // findNearestWall again, which scans up to 31×31×7 = 6727 cells.
            if (approach == null) {
                needsToFindWall = true;
                wallPosition = null;
                approachPosition = null;
                return;
            }

            // Keep repathing every few ticks to avoid oscillation/stuck
            if (approachRepathCooldown <= 0 || m_21573_().m_26570_() == null || m_21573_().m_26571_()) {
                m_21573_().m_26519_(approach.m_123341_() + 0.5, approach.m_123342_(), approach.m_123343_() + 0.5, 1.0);
                approachRepathCooldown = 10;
            }

            // Check if close enough to approach pos
            if (this.m_20238_(Vec3.m_82512_(approach)) < 2.25) {
                m_21573_().m_26573_();
                this.m_20256_(Vec3.f_82478_);

                // Turn to face the wall (direction from approach toward wall)
                Direction dirToWall = findDirectionToWall(wallPosition);
                if (dirToWall == null) {
                    needsToFindWall = true;
                    wallPosition = null;
                    approachPosition = null;
                    return;
                }

                miningDirection = dirToWall;
                faceDirection(miningDirection);

                needsToFindWall = false;
                atWall = true;
                approachPosition = null;
                startMining();
            }
            return;
        }
        
        // At wall, start mining
        if (atWall && !isMining) {
            startMining();
        }
    }
    
    /**
     * Stares at whichever player is nearest on each call, not necessarily the one that triggered
     * it. Motion, path and m_6858_ are cleared every call, so the miner holds position.
     */
    private void handleStaring(Player player) {
        // Player is face to face with miner, stare until timer expires
        stareTicks++;
        
        // Look at player
        lookAtEntity(player);
        
        // Don't move
        this.m_20256_(Vec3.f_82478_);
        this.m_21573_().m_26573_();
        this.m_6858_(false);
        
        // After stare duration, build wall and leave
        if (stareTicks >= STARE_DURATION) {
            isStaring = false;
            buildWallAndHide(player);
        }
    }
    
    /**
     * Checks run in a fixed order: a player's look interrupts everything, then in-progress walk or
     * descent moves run, then a new route is chosen only when no block is being dug, then digging
     * ticks.
     */
    private void handleMining(Player player) {
        if (isPlayerLookingAt(player)) {
            clearActiveMiningBlock();
            clearTunnelMovementState();
            startStaring(player);
            return;
        }

        if (miningDirection == null) {
            abandonTunnelMining();
            return;
        }

        // Movement states keep DATA_IS_MINING false, so the synced mining pose is off while
        // walking or dropping even though isMining remains true.
        if (advancingTunnel) {
            this.f_19804_.m_135381_(DATA_IS_MINING, false);
            tickTunnelAdvance();
            return;
        }

        if (descendingTunnel) {
            this.f_19804_.m_135381_(DATA_IS_MINING, false);
            tickTunnelDescent();
            return;
        }

        if (currentMiningBlock == null) {
            RouteOption route = chooseTunnelRoute();
            if (route == null) {
                abandonTunnelMining();
                return;
            }

            if (!beginTunnelRoute(route)) {
                abandonTunnelMining();
                return;
            }

            // WALK and DESCEND routes are handled on later calls. A MINE route falls through so
            // its first digging tick happens in this same call.
            if (route.kind != RouteKind.MINE) {
                return;
            }
        }

        tickActiveMiningBlock();
    }

    /**
     * A block is minable when it is not air, holds no fluid, is breakable (hardness not negative)
     * and is not Blocks.f_50752_.
     */
    private boolean isValidMiningBlock(BlockPos pos, BlockState state) {
        if (state.m_60795_()) return false;
        if (!state.m_60819_().m_76178_()) return false;
        if (state.m_60800_(this.m_9236_(), pos) < 0) return false;
        if (state.m_60713_(Blocks.f_50752_)) return false;
        return true;
    }

    /**
     * Builds the Forge FakePlayer that performs permission checks, dig speed and the actual break.
     * It returns null without a copied profile, and it is repositioned to the miner's position and
     * rotation each call before ability flags are set.
     */
    @Nullable
    private FakePlayer getMiningLogicPlayer(ServerLevel level) {
        GameProfile copiedProfile = getPlayerProfile();
        if (copiedProfile == null) return null;

        if (miningLogicProfile == null
            || !Objects.equals(miningLogicProfile.getId(), copiedProfile.getId())
            || !Objects.equals(miningLogicProfile.getName(), copiedProfile.getName())) {
            miningLogicProfile = new GameProfile(copiedProfile.getId(), copiedProfile.getName());
        }
        // Textures are copied afresh on each call, so skin changes on the copied profile reach the
        // cached miningLogicProfile even when the id and name are unchanged.
        miningLogicProfile.getProperties().removeAll("textures");
        miningLogicProfile.getProperties().putAll("textures", copiedProfile.getProperties().get("textures"));

        FakePlayer miner = FakePlayerFactory.get(level, miningLogicProfile);
        miner.m_7678_(this.m_20185_(), this.m_20186_(), this.m_20189_(), this.m_146908_(), this.m_146909_());
        miner.m_5616_(this.m_6080_());
        miner.m_150110_().f_35937_ = false;
        miner.m_150110_().f_35938_ = true;
        return miner;
    }

    /**
     * Current block column with the pinned tunnelBaseY. Example: standing at Y 65.9 after a hop
     * with tunnelBaseY 64 still probes row 64.
     */
    private BlockPos getTunnelOrigin() {
        int baseY = tunnelBaseY != Integer.MIN_VALUE ? tunnelBaseY : this.m_20183_().m_123342_();
        return new BlockPos(this.m_20183_().m_123341_(), baseY, this.m_20183_().m_123343_());
    }

    /**
     * Prefers the lower front block over the upper one, matching the order evaluateTunnelDirection
     * uses.
     */
    @Nullable
    private BlockPos findImmediateMiningBlock() {
        if (miningDirection == null) return null;

        BlockPos frontBottom = getTunnelOrigin().m_121945_(miningDirection);
        BlockPos frontTop = frontBottom.m_7494_();
        BlockState bottomState = this.m_9236_().m_8055_(frontBottom);
        if (isValidMiningBlock(frontBottom, bottomState)) return frontBottom;

        BlockState topState = this.m_9236_().m_8055_(frontTop);
        if (isValidMiningBlock(frontTop, topState)) return frontTop;

        return null;
    }

    /**
     * Forward wins outright whenever it yields any option, even one scoring lower than a side.
     * Otherwise the better of left and right is taken, and only when neither yields anything are
     * drops in all three directions considered.
     */
    @Nullable
    private RouteOption chooseTunnelRoute() {
        if (miningDirection == null) return null;

        Direction forward = miningDirection;
        Direction left = miningDirection.m_122428_();
        Direction right = miningDirection.m_122427_();

        RouteOption forwardOption = evaluateTunnelDirection(forward);
        if (forwardOption != null) return forwardOption;

        RouteOption best = null;
        for (Direction direction : new Direction[] { left, right }) {
            RouteOption option = evaluateTunnelDirection(direction);
            if (option != null && isBetterRoute(option, best)) {
                best = option;
            }
        }
        if (best != null) return best;

        // best is always null on entry here, because a non-null side result returned above.
        for (Direction direction : new Direction[] { forward, left, right }) {
            RouteOption option = evaluateDescentDirection(direction);
            if (option != null && isBetterRoute(option, best)) {
                best = option;
            }
        }
        return best;
    }

    /**
     * Scores the next cell in a direction. A minable lower block gives MINE 1000, a minable upper
     * block MINE 950, a clear standable cell WALK 700, each plus scoreContinuation; anything else
     * gives null.
     */
    @Nullable
    private RouteOption evaluateTunnelDirection(Direction direction) {
        BlockPos nextFeet = getTunnelOrigin().m_121945_(direction);
        BlockPos bottom = nextFeet;
        BlockPos top = nextFeet.m_7494_();

        BlockState bottomState = this.m_9236_().m_8055_(bottom);
        if (isValidMiningBlock(bottom, bottomState)) {
            return new RouteOption(direction, RouteKind.MINE, 1000 + scoreContinuation(nextFeet, direction), bottom, null, null);
        }

        BlockState topState = this.m_9236_().m_8055_(top);
        if (isValidMiningBlock(top, topState)) {
            return new RouteOption(direction, RouteKind.MINE, 950 + scoreContinuation(nextFeet, direction), top, null, null);
        }

        if (isSafeStandingSpace(nextFeet)) {
            return new RouteOption(direction, RouteKind.WALK, 700 + scoreContinuation(nextFeet, direction), null, nextFeet, null);
        }

        return null;
    }

    /**
     * Only applies where the next cell is passable but has no floor. Example: a landing found 3
     * below scores 450 − 3×8 = 426 plus continuation, so drops always rank under tunnels and
     * walks.
     */
    @Nullable
    private RouteOption evaluateDescentDirection(Direction direction) {
        BlockPos dropFeet = getTunnelOrigin().m_121945_(direction);
        if (!isPassableSpace(dropFeet) || isSafeStandingSpace(dropFeet)) {
            return null;
        }

        BlockPos landing = findSafeDescentLanding(dropFeet);
        if (landing == null) {
            return null;
        }

        int drop = dropFeet.m_123342_() - landing.m_123342_();
        int score = 450 - (drop * 8) + scoreContinuation(landing, direction);
        return new RouteOption(direction, RouteKind.DESCEND, score, null, dropFeet, landing);
    }

    /**
     * Higher score wins. Equal scores fall to routeKindPriority (MINE over WALK over DESCEND), and
     * equal kinds are left to f_19796_.m_188499_(), so ties have no fixed order.
     */
    private boolean isBetterRoute(RouteOption candidate, @Nullable RouteOption current) {
        if (current == null) return true;
        if (candidate.score != current.score) return candidate.score > current.score;
        if (candidate.kind != current.kind) {
            return routeKindPriority(candidate.kind) > routeKindPriority(current.kind);
        }
        return this.f_19796_.m_188499_();
    }

    private int routeKindPriority(RouteKind kind) {
        return switch (kind) {
            case MINE -> 3;
            case WALK -> 2;
            case DESCEND -> 1;
        };
    }

    /**
     * Walks up to five cells ahead: +14 for a minable lower block or +10 upper (then stops), +5
     * per open standable cell (continues), +2 for a safe drop (then stops). Example: one open cell
     * then stone gives 5 + 14 = 19.
     */
    private int scoreContinuation(BlockPos fromFeet, Direction direction) {
        int score = 0;

        for (int i = 1; i <= ROUTE_LOOKAHEAD_BLOCKS; i++) {
            BlockPos sampleFeet = fromFeet.m_5484_(direction, i);
            BlockState bottom = this.m_9236_().m_8055_(sampleFeet);
            BlockState top = this.m_9236_().m_8055_(sampleFeet.m_7494_());

            if (isValidMiningBlock(sampleFeet, bottom)) {
                score += 14;
                break;
            }
            if (isValidMiningBlock(sampleFeet.m_7494_(), top)) {
                score += 10;
                break;
            }
            if (isSafeStandingSpace(sampleFeet)) {
                score += 5;
                continue;
            }

            BlockPos landing = findSafeDescentLanding(sampleFeet);
            if (landing != null) {
                score += 2;
            }
            break;
        }

        // Penalties stack: a cell already left in this same direction loses 45, and any recorded
        // origin loses 30 more. With the 19 above that gives −56, enough to make a side route
        // preferable when forward is one.
        if (wasRecentlyVisited(fromFeet, direction)) score -= 45;
        if (wasRecentlyAt(fromFeet)) score -= 30;
        return score;
    }

    /**
     * Direction and facing are set before the kind is checked, so even a route that then fails
     * leaves the miner turned that way; the false return makes handleMining abandon the tunnel.
     */
    private boolean beginTunnelRoute(RouteOption route) {
        miningDirection = route.direction;
        faceDirection(route.direction);

        if (route.kind == RouteKind.MINE) {
            return route.miningBlock != null && beginMiningBlock(route.miningBlock);
        }
        if (route.kind == RouteKind.WALK) {
            if (route.stepTarget == null) return false;
            beginTunnelAdvance(route.stepTarget);
            return true;
        }
        if (route.stepTarget != null && route.descentLandingTarget != null) {
            beginTunnelDescent(route.stepTarget, route.descentLandingTarget);
            return true;
        }
        return false;
    }

    /**
     * Fails when the level is not a ServerLevel, there is no copied profile, or the hand is empty.
     * Otherwise the FakePlayer gets a copy of the visible tool and dig state restarts from zero.
     */
    private boolean beginMiningBlock(BlockPos target) {
        if (!(this.m_9236_() instanceof ServerLevel level)) return false;

        FakePlayer miner = getMiningLogicPlayer(level);
        if (miner == null) return false;

        ItemStack visibleTool = this.m_21205_();
        if (visibleTool.m_41619_()) return false;
        miner.m_21008_(InteractionHand.MAIN_HAND, visibleTool.m_41777_());

        currentMiningBlock = target.m_7949_();
        miningProgress = 0.0f;
        miningTicks = 0;
        miningCrackStage = -1;
        miningHitSoundTicks = 0;
        this.f_19804_.m_135381_(DATA_IS_MINING, true);
        return true;
    }

    /**
     * One dig step: revalidate the block, check permission through the FakePlayer, stand still
     * facing it, add progress, then update the crack overlay, swing and hit sound; the block
     * breaks once progress reaches 1.0.
     */
    private void tickActiveMiningBlock() {
        if (currentMiningBlock == null) return;
        if (!(this.m_9236_() instanceof ServerLevel level)) return;

        FakePlayer miner = getMiningLogicPlayer(level);
        if (miner == null) {
            abandonTunnelMining();
            return;
        }

        BlockState state = level.m_8055_(currentMiningBlock);
        // The block changed or vanished under the miner; only this block is dropped, and the next
        // handleMining call picks a fresh route.
        if (!isValidMiningBlock(currentMiningBlock, state)) {
            clearActiveMiningBlock();
            return;
        }
        // m_7966_ rejecting the FakePlayer stops the whole tunnel, not just this block, so
        // protected areas send the miner back to wall search.
        if (!level.m_7966_(miner, currentMiningBlock)) {
            abandonTunnelMining();
            return;
        }

        this.m_21573_().m_26573_();
        this.m_20256_(Vec3.f_82478_);
        lookAtBlock(currentMiningBlock);

        miningTicks++;
        miningProgress += state.m_60625_(miner, level, currentMiningBlock);
        // Progress × 10, truncated and clamped to 0–9. Example: 0.35 gives stage 3, and 1.0 gives
        // 10, clamped to 9; only changes are sent.
        int crackStage = Mth.m_14045_((int) (miningProgress * 10.0f), 0, 9);
        if (crackStage != miningCrackStage) {
            level.m_6801_(this.m_19879_(), currentMiningBlock, crackStage);
            miningCrackStage = crackStage;
        }

        // Swings on miningTicks 1, 7, 13 and so on, because the counter is incremented before this
        // test.
        if ((miningTicks - 1) % MINING_SWING_INTERVAL == 0) {
            this.m_21011_(InteractionHand.MAIN_HAND, true);
        }

        // Post-increment, so the hit sound plays on the first dig call and then every fourth
        // (counter values 0, 4, 8, …).
        if (miningHitSoundTicks++ % MINING_HIT_SOUND_INTERVAL == 0) {
            SoundType sound = state.getSoundType(level, currentMiningBlock, miner);
            level.m_5594_(null, currentMiningBlock, sound.m_56778_(), SoundSource.BLOCKS,
                (sound.m_56773_() + 1.0f) / 8.0f, sound.m_56774_() * 0.5f);
        }

        if (miningProgress < 1.0f) {
            return;
        }

        // Sound and position are captured before the break, because afterwards the state at
        // brokenPos is no longer the dug block.
        SoundType breakSound = state.getSoundType(level, currentMiningBlock, miner);
        BlockPos brokenPos = currentMiningBlock;
        // The break goes through the FakePlayer's f_8941_. The crack overlay is reset whether or
        // not it succeeded, and a failed break abandons the tunnel.
        boolean destroyed = miner.f_8941_.m_9280_(brokenPos);
        level.m_6801_(this.m_19879_(), brokenPos, -1);

        if (!destroyed) {
            abandonTunnelMining();
            return;
        }

        // The FakePlayer's held item is copied back, so any change the break made to the tool
        // shows in the miner's own hand.
        this.m_8061_(EquipmentSlot.MAINHAND, miner.m_21205_().m_41777_());
        level.m_5594_(null, brokenPos, breakSound.m_56775_(), SoundSource.BLOCKS,
            breakSound.m_56773_(), breakSound.m_56774_());
        level.m_5898_(null, 2001, brokenPos, Block.m_49956_(state));
        clearActiveMiningBlock();
    }

    /**
     * Can be called repeatedly: the -1 overlay is sent only while a block is active, and all dig
     * counters and the synced mining flag are reset each time.
     */
    private void clearActiveMiningBlock() {
        if (currentMiningBlock != null && this.m_9236_() instanceof ServerLevel level) {
            level.m_6801_(this.m_19879_(), currentMiningBlock, -1);
        }
        currentMiningBlock = null;
        miningProgress = 0.0f;
        miningTicks = 0;
        miningCrackStage = -1;
        miningHitSoundTicks = 0;
        this.f_19804_.m_135381_(DATA_IS_MINING, false);
    }

    /**
     * Rejects targets that aren't safe standing space by abandoning the tunnel; otherwise records
     * the start position for stuck detection and paths at speed 0.85.
     */
    private void beginTunnelAdvance(BlockPos target) {
        clearActiveMiningBlock();
        if (miningDirection == null) {
            abandonTunnelMining();
            return;
        }
        if (!isSafeStandingSpace(target)) {
            abandonTunnelMining();
            return;
        }

        advanceTarget = target.m_7949_();
        advancingTunnel = true;
        advanceDirectTicks = 0;
        advanceStuckTicks = 0;
        lastAdvancePosition = this.m_20182_();
        this.m_21573_().m_26519_(advanceTarget.m_123341_() + 0.5, advanceTarget.m_123342_(), advanceTarget.m_123343_() + 0.5, 0.85);
    }

    /**
     * Moves to advanceTarget, re-pathing every 8 calls and stepping directly when navigation has
     * nothing. Stuck detection counts calls with almost no movement.
     */
    private void tickTunnelAdvance() {
        if (advanceTarget == null) {
            advancingTunnel = false;
            advanceDirectTicks = 0;
            return;
        }
        if (miningDirection == null) {
            abandonTunnelMining();
            return;
        }

        faceDirection(miningDirection);
        Vec3 destination = Vec3.m_82539_(advanceTarget);

        // Arrival pins tunnelBaseY to the new height and records the step, so later scoring
        // penalises coming back here in this direction.
        if (this.m_20238_(destination) <= ADVANCE_ARRIVAL_DISTANCE_SQR) {
            this.m_21573_().m_26573_();
            this.m_20256_(Vec3.f_82478_);
            advancingTunnel = false;
            advanceTarget = null;
            advanceDirectTicks = 0;
            advanceStuckTicks = 0;
            lastAdvancePosition = null;
            tunnelBaseY = this.m_20183_().m_123342_();
            rememberTunnelStep(this.m_20183_(), miningDirection);
            return;
        }

        // Stuck detection: if position barely changed, count stuck ticks
        if (lastAdvancePosition != null && this.m_20182_().m_82557_(lastAdvancePosition) <= ADVANCE_STUCK_DISTANCE_SQR) {
            advanceStuckTicks++;
        } else {
            advanceStuckTicks = 0;
            lastAdvancePosition = this.m_20182_();
        }

        // If stuck too long, rethink completely
        if (advanceStuckTicks >= ADVANCE_STUCK_ABANDON_TICKS) {
            abandonTunnelMining();
            return;
        }

        // After 40 stuck calls only the movement is dropped; isMining and miningDirection stay, so
        // the next handleMining call chooses a new route from where the miner stands.
        if (advanceStuckTicks >= ADVANCE_STUCK_REPLAN_TICKS) {
            this.m_21573_().m_26573_();
            advancingTunnel = false;
            advanceTarget = null;
            advanceDirectTicks = 0;
            advanceStuckTicks = 0;
            lastAdvancePosition = null;
            return;
        }

        if (tunnelRepathCooldown <= 0 || this.m_21573_().m_26570_() == null || this.m_21573_().m_26571_()) {
            this.m_21573_().m_26519_(advanceTarget.m_123341_() + 0.5, advanceTarget.m_123342_(), advanceTarget.m_123343_() + 0.5, 0.85);
            tunnelRepathCooldown = 8;
        }

        // Direct stepping only happens when navigation has no path or has finished, so it bridges
        // the last fraction of a block that pathing may not cover.
        if (this.m_21573_().m_26570_() == null || this.m_21573_().m_26571_()) {
            stepDirectlyTowardAdvanceTarget(destination);
        }
    }

    /**
     * Horizontal step of at most ADVANCE_DIRECT_SPEED that never overshoots. Example: 0.5 blocks
     * off moves 0.16; 0.1 blocks off moves exactly 0.1; under 0.0001 nothing moves.
     */
    private void stepDirectlyTowardAdvanceTarget(Vec3 destination) {
        Vec3 delta = destination.m_82546_(this.m_20182_());
        Vec3 horizontal = new Vec3(delta.f_82479_, 0.0, delta.f_82481_);
        double distance = horizontal.m_82553_();
        if (distance < 1.0E-4) return;

        double speed = Math.min(ADVANCE_DIRECT_SPEED, distance);
        Vec3 motion = horizontal.m_82490_(speed / distance);
        this.m_20334_(motion.f_82479_, 0.0, motion.f_82481_);
        this.m_6478_(MoverType.SELF, this.m_20184_());
        advanceDirectTicks++;
    }

    /**
     * Ends any dig or walk, stops navigation and turns toward the landing; tickTunnelDescent then
     * waits DESCENT_LOOK_TICKS calls before moving.
     */
    private void beginTunnelDescent(BlockPos stepTarget, BlockPos landingTarget) {
        clearActiveMiningBlock();
        descendingTunnel = true;
        descentStepTarget = stepTarget.m_7949_();
        descentLandingTarget = landingTarget.m_7949_();
        descentLookTicks = DESCENT_LOOK_TICKS;
        descentTicks = 0;
        advancingTunnel = false;
        advanceTarget = null;
        advanceDirectTicks = 0;
        advanceStuckTicks = 0;
        lastAdvancePosition = null;
        this.m_21573_().m_26573_();
        lookAtBlock(landingTarget);
    }

    /**
     * After the look phase, drifts horizontally toward the edge cell while keeping vertical
     * motion, so the miner falls off naturally. It finishes on landing, or abandons on timeout or
     * when the landing becomes unsafe.
     */
    private void tickTunnelDescent() {
        if (descentStepTarget == null || descentLandingTarget == null) {
            clearTunnelMovementState();
            abandonTunnelMining();
            return;
        }
        // Counts look-phase calls too, so 12 of the 100-call budget are spent standing still.
        descentTicks++;
        if (miningDirection == null) {
            abandonTunnelMining();
            return;
        }

        faceDirection(miningDirection);
        lookAtBlock(descentLandingTarget);

        if (descentLookTicks > 0) {
            this.m_21573_().m_26573_();
            this.m_20256_(Vec3.f_82478_);
            descentLookTicks--;
            return;
        }

        if (hasReachedDescentLanding()) {
            this.m_21573_().m_26573_();
            this.m_20256_(Vec3.f_82478_);
            rememberTunnelStep(this.m_20183_(), miningDirection);
            finishTunnelDescent();
            return;
        }

        if (descentTicks >= DESCENT_MAX_TICKS || !isSafeStandingSpace(descentLandingTarget)) {
            clearTunnelMovementState();
            abandonTunnelMining();
            return;
        }

        // Vertical velocity is preserved in both branches, so the fall continues even once the
        // miner is centred over the edge cell.
        Vec3 destination = Vec3.m_82539_(descentStepTarget);
        Vec3 delta = destination.m_82546_(this.m_20182_());
        Vec3 horizontal = new Vec3(delta.f_82479_, 0.0, delta.f_82481_);
        double distance = horizontal.m_82553_();
        Vec3 currentMotion = this.m_20184_();
        if (distance > 1.0E-4) {
            double speed = Math.min(ADVANCE_DIRECT_SPEED, distance);
            Vec3 motion = horizontal.m_82490_(speed / distance);
            this.m_20334_(motion.f_82479_, currentMotion.f_82480_, motion.f_82481_);
        } else {
            this.m_20334_(0.0, currentMotion.f_82480_, 0.0);
        }
    }

    /**
     * Landed when the miner's block is no more than one above the landing Y, within the 2.25
     * threshold of it, and standing on safe ground.
     */
    private boolean hasReachedDescentLanding() {
        if (descentLandingTarget == null) return false;
        BlockPos current = this.m_20183_();
        return current.m_123342_() <= descentLandingTarget.m_123342_() + 1
            && current.m_123331_(descentLandingTarget) <= 2.25
            && isSafeStandingSpace(current);
    }

    /**
     * A completed drop ends this tunnel: state returns to wall search, with tunnelBaseY set to the
     * new height until startMining sets it again.
     */
    private void finishTunnelDescent() {
        clearTunnelMovementState();
        tunnelBaseY = this.m_20183_().m_123342_();
        currentMiningBlock = null;
        isMining = false;
        atWall = false;
        needsToFindWall = true;
        wallPosition = null;
        approachPosition = null;
        miningDirection = null;
    }

    /**
     * Needs the feet, head and floor cells all loaded (m_46749_), a passable two-block body space,
     * and a floor canStandOn accepts.
     */
    private boolean isSafeStandingSpace(BlockPos feet) {
        if (!this.m_9236_().m_46749_(feet) || !this.m_9236_().m_46749_(feet.m_7494_()) || !this.m_9236_().m_46749_(feet.m_7495_())) {
            return false;
        }
        if (!isPassableSpace(feet)) return false;
        return canStandOn(feet.m_7495_());
    }

    private boolean isPassableSpace(BlockPos feet) {
        BlockState body = this.m_9236_().m_8055_(feet);
        BlockState head = this.m_9236_().m_8055_(feet.m_7494_());
        return isPassableBlock(feet, body) && isPassableBlock(feet.m_7494_(), head);
    }

    /**
     * A cell is passable when it holds no fluid, is not a hazard block, and is air, replaceable or
     * has an empty collision shape per m_83281_.
     */
    private boolean isPassableBlock(BlockPos pos, BlockState state) {
        if (!state.m_60819_().m_76178_()) return false;
        if (isHazardBlock(state)) return false;
        return state.m_60795_()
            || state.m_247087_()
            || state.m_60812_(this.m_9236_(), pos).m_83281_();
    }

    /**
     * The opposite test to passability: the floor must not be air or replaceable, must hold no
     * fluid, must not be a hazard, and must have a non-empty collision shape.
     */
    private boolean canStandOn(BlockPos pos) {
        BlockState state = this.m_9236_().m_8055_(pos);
        if (state.m_60795_() || state.m_247087_()) return false;
        if (!state.m_60819_().m_76178_()) return false;
        if (isHazardBlock(state)) return false;
        return !state.m_60812_(this.m_9236_(), pos).m_83281_();
    }

    /**
     * These six blocks are rejected both as space to move through and as floor, so routes never
     * enter or stand on them.
     */
    private boolean isHazardBlock(BlockState state) {
        return state.m_60713_(Blocks.f_49991_)
            || state.m_60713_(Blocks.f_50083_)
            || state.m_60713_(Blocks.f_50084_)
            || state.m_60713_(Blocks.f_50450_)
            || state.m_60713_(Blocks.f_50128_)
            || state.m_60713_(Blocks.f_152499_);
    }

    /**
     * Scans 1 to 8 below the edge cell for the first safe standing cell. Any unloaded or
     * non-passable cell on the way ends the search with null. Example: open air down to a floor
     * top at 60 from an edge cell at 64 returns Y 61.
     */
    @Nullable
    private BlockPos findSafeDescentLanding(BlockPos dropFeet) {
        if (!this.m_9236_().m_46749_(dropFeet) || !isPassableSpace(dropFeet)) {
            return null;
        }

        for (int depth = 1; depth <= DESCENT_MAX_DROP; depth++) {
            BlockPos candidate = dropFeet.m_6625_(depth);
            if (!this.m_9236_().m_46749_(candidate) || !this.m_9236_().m_46749_(candidate.m_7495_())) {
                return null;
            }
            if (!isPassableSpace(candidate)) {
                return null;
            }
            if (isSafeStandingSpace(candidate)) {
                return candidate;
            }
        }

        return null;
    }

    /**
     * Steps with no direction aren't recorded. The deque keeps insertion order, so removing from
     * the front always drops the oldest of more than ten.
     */
    private void rememberTunnelStep(BlockPos origin, @Nullable Direction direction) {
        if (direction == null) return;
        recentTunnelSteps.addLast(new TunnelStep(origin.m_7949_(), direction));
        while (recentTunnelSteps.size() > RECENT_TUNNEL_HISTORY_LIMIT) {
            recentTunnelSteps.removeFirst();
        }
    }

    private boolean wasRecentlyVisited(BlockPos origin, Direction direction) {
        for (TunnelStep step : recentTunnelSteps) {
            if (step.origin.equals(origin) && step.direction == direction) {
                return true;
            }
        }
        return false;
    }

    private boolean wasRecentlyAt(BlockPos origin) {
        for (TunnelStep step : recentTunnelSteps) {
            if (step.origin.equals(origin)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets only walk and descent progress; the active dig block, isMining and miningDirection
     * are left to the caller.
     */
    private void clearTunnelMovementState() {
        advancingTunnel = false;
        advanceTarget = null;
        advanceDirectTicks = 0;
        advanceStuckTicks = 0;
        lastAdvancePosition = null;
        descendingTunnel = false;
        descentStepTarget = null;
        descentLandingTarget = null;
        descentLookTicks = 0;
        descentTicks = 0;
    }

    private enum RouteKind {
        MINE,
        WALK,
        DESCEND
    }

    /**
     * Which optional fields are set depends on kind: MINE carries miningBlock, WALK carries
     * stepTarget, and DESCEND carries both stepTarget (the edge cell) and descentLandingTarget.
     */
    private static final class RouteOption {
        private final Direction direction;
        private final RouteKind kind;
        private final int score;
        @Nullable private final BlockPos miningBlock;
        @Nullable private final BlockPos stepTarget;
        @Nullable private final BlockPos descentLandingTarget;

        private RouteOption(Direction direction, RouteKind kind, int score,
                            @Nullable BlockPos miningBlock, @Nullable BlockPos stepTarget,
                            @Nullable BlockPos descentLandingTarget) {
            this.direction = direction;
            this.kind = kind;
            this.score = score;
            this.miningBlock = miningBlock;
            this.stepTarget = stepTarget;
            this.descentLandingTarget = descentLandingTarget;
        }
    }

    /**
     * One history entry: the block where a walk or descent ended and the direction it was heading.
     */
    private static final class TunnelStep {
        private final BlockPos origin;
        private final Direction direction;

        private TunnelStep(BlockPos origin, Direction direction) {
            this.origin = origin;
            this.direction = direction;
        }
    }

    /**
     * Full reset to wall search: dig, movement, wall, approach, tunnel height and direction are
     * all cleared, so the next handleIdle call starts from scratch.
     */
    private void abandonTunnelMining() {
        clearActiveMiningBlock();
        clearTunnelMovementState();
        isMining = false;
        atWall = false;
        needsToFindWall = true;
        wallPosition = null;
        approachPosition = null;
        tunnelBaseY = Integer.MIN_VALUE;
        miningDirection = null;
    }
    
    /**
     * Stops all digging and movement, starts the stare counter and faces the player. Being spotted
     * also permanently disables voice clips through wasDetected.
     */
    private void startStaring(Player player) {
        clearActiveMiningBlock();
        clearTunnelMovementState();
        AlexHorrorMod.LOGGER.info("[MinerDebug] startStaring tick={} player={} distance={} lookAngle={}",
            f_19797_,
            player.m_7755_().getString(),
            m_20270_(player),
            getPlayerLookAngleToMiner(player));
        isStaring = true;
        stareTarget = player;
        stareTicks = 0;
        isMining = false;
        tunnelBaseY = Integer.MIN_VALUE;
        approachPosition = null;
        
        // Mark that we should place warning sign
        if (!shouldPlaceWarningSign && player.m_20270_(this) <= 3.0f) {
            shouldPlaceWarningSign = true;
            warningSignPos = this.m_20183_();
            warningPlayerUUID = player.m_20148_();
        }
        
        m_21573_().m_26573_();
        m_20256_(Vec3.f_82478_);
        lookAtEntity(player);
        
        // Increase despawn timer if detected
        if (!wasDetected) {
            despawnTimer = DETECTED_DESPAWN_TIME;
            wasDetected = true;
        }
    }
    
    /**
     * Begins a tunnel at the current height with empty step history. It sets the first voice
     * cooldown only if none has played and the cooldown has run out, then re-equips the digging
     * tool.
     */
    private void startMining() {
        AlexHorrorMod.LOGGER.info("[MinerDebug] startMining tick={} pos={} wall={} dir={}",
            f_19797_,
            m_20183_(),
            wallPosition,
            miningDirection);
        clearActiveMiningBlock();
        clearTunnelMovementState();
        isMining = true;
        tunnelBaseY = this.m_20183_().m_123342_();
        recentTunnelSteps.clear();

        if (voicePlaybackCount == 0 && voicePlaybackCooldownTicks <= 0) {
            voicePlaybackCooldownTicks = randomVoiceCooldown(
                VOICE_PLAYBACK_MIN_INITIAL_COOLDOWN,
                VOICE_PLAYBACK_MAX_INITIAL_COOLDOWN
            );
        }

        blockPlacementPrepTicks = 0;
        approachPosition = null;
        this.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42385_));
    }

    /**
     * Gates are checked in order: count and cooldown, state, ServerPlayer, 24-block range, not
     * being looked at, then the random chance. A look, missing UUID, missing clip or failed
     * playback sets the 160-call retry cooldown; a failed chance roll sets nothing.
     */
    private void maybePlayCopiedVoiceClip(Player nearestPlayer) {
        if (voicePlaybackCount >= VOICE_PLAYBACK_MAX_COUNT || voicePlaybackCooldownTicks > 0) return;
        // wasDetected never resets, so once a player has triggered staring this miner stays silent
        // for the rest of its life.
        if (!isMining || isStaring || isPlacingBlocks || wasDetected || this.m_213877_()) return;
        if (!(nearestPlayer instanceof ServerPlayer serverPlayer)) return;

        double distanceSqr = this.m_20280_(serverPlayer);
        if (distanceSqr > VOICE_PLAYBACK_MAX_DISTANCE_SQR) return;

        if (isPlayerLookingAt(serverPlayer)) {
            voicePlaybackCooldownTicks = VOICE_PLAYBACK_RETRY_COOLDOWN;
            return;
        }

        if (this.f_19796_.m_188501_() > VOICE_PLAYBACK_CHANCE) {
            return;
        }

        Optional<UUID> copiedId = getPlayerUUID();
        if (copiedId.isEmpty()) {
            voicePlaybackCooldownTicks = VOICE_PLAYBACK_RETRY_COOLDOWN;
            return;
        }

        VoiceClipStore.VoiceClip clip = VoiceClipStore.pickRandomApprovedClip(copiedId.get());
        if (clip == null) {
            voicePlaybackCooldownTicks = VOICE_PLAYBACK_RETRY_COOLDOWN;
            return;
        }

        // Clip plays 1.35 above the miner's position, only to the nearest player passed in.
        Vec3 soundPos = this.m_20182_().m_82520_(0.0, 1.35, 0.0);
        ControllerResult result = VoicePlaybackService.playClipAtPosition(serverPlayer, clip, soundPos);
        if (!result.success) {
            AlexHorrorMod.LOGGER.info("[MinerVoice] skipped copied={} listener={} reason={}",
                getPlayerName(),
                serverPlayer.m_6302_(),
                result.reason);
            voicePlaybackCooldownTicks = VOICE_PLAYBACK_RETRY_COOLDOWN;
            return;
        }

        voicePlaybackCount++;
        voicePlaybackCooldownTicks = randomVoiceCooldown(VOICE_PLAYBACK_MIN_COOLDOWN, VOICE_PLAYBACK_MAX_COOLDOWN);
        AlexHorrorMod.LOGGER.info("[MinerVoice] playback copied={} listener={} clip={} count={}/{} pos={}",
            getPlayerName(),
            serverPlayer.m_6302_(),
            clip.clipId(),
            voicePlaybackCount,
            VOICE_PLAYBACK_MAX_COUNT,
            this.m_20183_());
    }

    /**
     * Inclusive range. Example: 300 and 700 give 300 plus a bounded value from 0 to 400, so any of
     * 300–700; a max not above min returns min.
     */
    private int randomVoiceCooldown(int minTicks, int maxTicks) {
        if (maxTicks <= minTicks) return minTicks;
        return minTicks + this.f_19796_.m_188503_(maxTicks - minTicks + 1);
    }
    
    /**
     * Stacks three blocks in the column two cells ahead of the current facing. After the 8 prep
     * calls it places one every 6 calls (calls 14, 20, 26), and on call 32 it ends with the sign
     * and removal.
     */
    private void handleBlockPlacement() {
        m_21573_().m_26573_();
        m_20256_(Vec3.f_82478_);

        // Look at the placement position while waiting
        if (blocksPlaced < 3) {
            BlockPos wallBase = this.m_20183_().m_5484_(
                Direction.m_122364_(this.m_146908_()), 2);
            BlockPos lookPos = wallBase.m_7918_(0, blocksPlaced, 0);
            lookAtBlock(lookPos);
        }

        if (blockPlacementPrepTicks > 0) {
            blockPlacementPrepTicks--;
            return;
        }

        blockPlacementTimer++;

        if (blockPlacementTimer >= MINING_SWING_INTERVAL) {
            if (blocksPlaced < 3) {
                BlockState matchBlock = getMatchingBlockType();

                BlockPos wallBase = this.m_20183_().m_5484_(
                    Direction.m_122364_(this.m_146908_()), 2);
                BlockPos placePos = wallBase.m_7918_(0, blocksPlaced, 0);

                // Ensure looking at placement position before placing
                lookAtBlock(placePos);

                // The held stack is swapped only when the matching block type changed, for example
                // if the miner now stands on a different floor.
                if (placementStack.m_41619_() || placementStack.m_41720_() != matchBlock.m_60734_().m_5456_()) {
                    placementStack = new ItemStack(matchBlock.m_60734_().m_5456_());
                    this.m_8061_(EquipmentSlot.MAINHAND, placementStack);
                }
                // blocksPlaced advances even when placeBlock returns false, so the sequence always
                // ends after three attempts.
                placeBlock(placePos, matchBlock);
                blocksPlaced++;
                blockPlacementTimer = 0;
            } else {
                this.f_19804_.m_135381_(DATA_IS_PLACING, false);
                AlexHorrorMod.LOGGER.info("[MinerDebug] placementDone tick={} blocksPlaced={} pos={}",
                    f_19797_,
                    blocksPlaced,
                    m_20183_());
                tryPlaceWarningSign();
                clearActiveMiningBlock();
                this.m_146870_();
            }
        }
    }
    
    /**
     * Runs only if startStaring recorded a request. If the recorded player is still in this level,
     * the sign goes two blocks behind them facing their direction; otherwise it uses the recorded
     * miner position facing SOUTH.
     */
    private void tryPlaceWarningSign() {
        if (!shouldPlaceWarningSign) return;
        if (!(this.m_9236_() instanceof ServerLevel level)) return;

        // Use the position recorded when the player came close as base
        BlockPos base = warningSignPos != null ? warningSignPos : this.m_20183_();

        // Place behind the player and face their direction if they're still around; otherwise face south.
        Direction facing = Direction.SOUTH;
        if (warningPlayerUUID != null) {
            Player target = level.m_46003_(warningPlayerUUID);
            if (target != null) {
                base = target.m_20183_().m_5484_(target.m_6350_().m_122424_(), 2);
                facing = target.m_6350_();
            }
        }

        AlexHorrorMod.LOGGER.info("[MinerSign] basePos={} facing={} level={}",
            base, facing, level.m_46472_().m_135782_());
        
        BlockPos signPos = findSignPlacement(level, base);
        if (signPos == null) {
            AlexHorrorMod.LOGGER.info("[MinerSign] No valid sign placement near basePos={}", base);
            return;
        }
        
        // Try to get Ecologics flowering azalea sign, fallback to oak sign
        Block signBlock = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("ecologics", "flowering_azalea_sign"));
        if (signBlock == Blocks.f_50016_ || !(signBlock instanceof SignBlock)) {
            AlexHorrorMod.LOGGER.info("[MinerSign] Ecologics sign not found or invalid, using oak sign fallback");
            signBlock = Blocks.f_50095_;
        } else {
            AlexHorrorMod.LOGGER.info("[MinerSign] Successfully found Ecologics flowering azalea sign");
        }

        AlexHorrorMod.LOGGER.info("[MinerSign] signBlock={} finalPos={}",
            BuiltInRegistries.f_256975_.m_7981_(signBlock), signPos);

        BlockState signState = signBlock.m_49966_();
        // Rotation is applied only to StandingSignBlock states; any other sign block is placed
        // with its default state.
        if (signBlock instanceof StandingSignBlock) {
            signState = signState.m_61124_(StandingSignBlock.f_56987_, rotationFromDirection(facing));
        }
        level.m_7731_(signPos, signState, 3);
        level.m_186460_(signPos, signState.m_60734_(), 1);

        BlockState finalSignState = signState;
        // Text is written later through a TickTask stamped m_129921_() + 2; updateWarningSignText
        // re-checks that the block is still a sign before writing.
        level.m_7654_().m_6937_(new TickTask(level.m_7654_().m_129921_() + 2, () ->
            updateWarningSignText(level, signPos, finalSignState)));
    }

    /**
     * Tries twelve cells in fixed order: the base, one and two above, one below, the four sides,
     * then the four sides one level up. The first pass needs an air or replaceable cell over solid
     * ground.
     */
    private static BlockPos findSignPlacement(ServerLevel level, BlockPos base) {
        BlockPos[] candidates = new BlockPos[] {
            base,
            base.m_7494_(),
            base.m_6630_(2),
            base.m_7495_(),
            base.m_122012_(),
            base.m_122019_(),
            base.m_122029_(),
            base.m_122024_(),
            base.m_7494_().m_122012_(),
            base.m_7494_().m_122019_(),
            base.m_7494_().m_122029_(),
            base.m_7494_().m_122024_()
        };

        AlexHorrorMod.LOGGER.info("[MinerSign] Searching for sign placement among {} candidates near {}", candidates.length, base);

        // First pass: Look for a natural placement (air or replaceable with solid ground)
        for (BlockPos pos : candidates) {
            if (!level.m_46749_(pos)) {
                AlexHorrorMod.LOGGER.info("[MinerSign] Candidate SKIP (not loaded): pos={}", pos);
                continue;
            }
            BlockState state = level.m_8055_(pos);
            BlockState below = level.m_8055_(pos.m_7495_());
            boolean canPlace = state.m_60795_() || state.m_247087_();
            boolean hasSolidGround = !below.m_60795_() && below.m_280296_();
            AlexHorrorMod.LOGGER.info("[MinerSign] Candidate pos={} state={} below={} canPlace={} solidGround={}",
                pos, state.m_60734_().m_49954_().getString(), below.m_60734_().m_49954_().getString(), canPlace, hasSolidGround);

            if (!canPlace) continue;
            if (!hasSolidGround) continue;
            AlexHorrorMod.LOGGER.info("[MinerSign] \u2713 ACCEPTED candidate at {}", pos);
            return pos;
        }

        // Second pass: If no natural spot found, clear the first loaded candidate that has solid ground below
        AlexHorrorMod.LOGGER.info("[MinerSign] No natural placement found, attempting forced placement");
        // Fallback: the first loaded candidate with solid ground below is overwritten with
        // Blocks.f_50016_ whatever it held, and returned as the sign spot.
        for (BlockPos pos : candidates) {
            if (!level.m_46749_(pos)) continue;
            BlockState below = level.m_8055_(pos.m_7495_());
            if (below.m_60795_() || !below.m_280296_()) continue;  // Need solid ground below

            // Clear the position and place sign
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            AlexHorrorMod.LOGGER.info("[MinerSign] \u2713 FORCED placement at {} (cleared block)", pos);
            return pos;
        }

        AlexHorrorMod.LOGGER.warn("[MinerSign] \u2717 Could not find ANY valid sign placement near {}", base);
        return null;
    }
    
    /**
     * Maps a direction's angle to a 16-step sign rotation by rounding. Example: 90 gives 90/22.5 +
     * 0.5 = 4.5, truncated to 4; the & 15 wraps 16 back to 0.
     */
    private static int rotationFromDirection(Direction facing) {
        return (int) (facing.m_122435_() / 22.5f + 0.5f) & 15;
    }
    
    /**
     * Writes two fixed lines through SignTextWriter, the second with a custom style colour; a
     * missing sign block or block entity only logs a warning.
     */
    private static void updateWarningSignText(ServerLevel level, BlockPos pos, BlockState state) {
        AlexHorrorMod.LOGGER.info("[MinerSign] Attempting to update sign text at {}", pos);
        BlockState currentState = level.m_8055_(pos);
        if (!(currentState.m_60734_() instanceof SignBlock)) {
            AlexHorrorMod.LOGGER.warn("[MinerSign] Block at {} is no longer a sign, it's {}", pos, currentState.m_60734_());
            return;
        }
        
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity instanceof SignBlockEntity sign) {
            AlexHorrorMod.LOGGER.info("[MinerSign] Sign block entity found, setting text...");
            Component line0 = Component.m_237113_("Do not get near");
            Component line1 = Component.m_237113_("or else").m_130938_((Style s) -> s.m_178520_(0xAA0000));
            SignTextWriter.setLinesAndSync(level, pos, currentState, sign, line0, line1);
            AlexHorrorMod.LOGGER.info("[MinerSign] \u2713 Successfully updated sign text at {}", pos);
        } else {
            AlexHorrorMod.LOGGER.warn("[MinerSign] No sign block entity found at {}, found {} instead", pos, blockEntity != null ? blockEntity.getClass().getName() : "null");
        }
    }
    
    /**
     * Returns placeBreakableBlock's result unchanged.
     */
    private boolean placeBlock(BlockPos pos, BlockState state) {
        // Place the block directly
        if (placeBreakableBlock(pos, state)) {
            return true;
        }

        return false;
    }
    
    /**
     * Reach and placement rules are checked before anything happens, so a rejected spot produces
     * no swing and no sound.
     */
    private boolean placeBreakableBlock(BlockPos pos, BlockState state) {
        if (!canReachWithNoCollision(pos)) {
            return false;
        }

        if (!isValidBlockToPlaceOn(pos, state)) {
            return false;
        }

        // Place the block directly at the target position
        this.m_21011_(InteractionHand.MAIN_HAND, true);
        this.m_9236_().m_7731_(pos, state, 3);
        this.m_5496_(SoundEvents.f_12447_, 1.0f, 1.0f);
        return true;
    }
    
    private boolean isValidBlockToPlaceOn(BlockPos pos, BlockState state) {
        BlockState current = this.m_9236_().m_8055_(pos);
        BlockState above = this.m_9236_().m_8055_(pos.m_7494_());

        // Block must be replaceable and free of fluids, as must the block above
        if (!current.m_247087_()) return false;
        if (!current.m_60819_().m_76178_()) return false;
        if (!above.m_60819_().m_76178_()) return false;

        // Block below should be solid for stability
        BlockPos below = pos.m_7495_();
        BlockState support = this.m_9236_().m_8055_(below);
        // Placement is accepted when the new state survives at pos, or failing that, when the
        // block below is solid ground.
        return state.m_60710_(this.m_9236_(), pos) || support.m_280296_(); // Check if it can survive
    }
    
    /**
     * Within the 20.25 threshold of the cell centre counts as reachable outright; beyond it a
     * navigation path with m_77403_ true is required.
     */
    private boolean canReachWithNoCollision(BlockPos target) {
        if (this.m_20238_(Vec3.m_82512_(target)) <= 20.25) {
            return true;
        }

        Path path = this.m_21573_().m_7864_(target, 0);
        return path != null && path.m_77403_();
    }
    
    /**
     * Switches to placement mode, equips blocks matching the floor, and clears staring and mining;
     * the 8 prep calls then run in handleBlockPlacement.
     */
    private void buildWallAndHide(Player player) {
        clearActiveMiningBlock();
        clearTunnelMovementState();
        // Start building a wall, then leave
        isPlacingBlocks = true;
        blockPlacementTimer = 0;
        blockPlacementPrepTicks = PLACEMENT_PREP_TICKS;
        blocksPlaced = 0;
        this.f_19804_.m_135381_(DATA_IS_PLACING, true);
        
        // Equip blocks that match the ground
        BlockState matchBlock = getMatchingBlockType();
        placementStack = new ItemStack(matchBlock.m_60734_().m_5456_());
        this.m_8061_(EquipmentSlot.MAINHAND, placementStack);
        
        isStaring = false;
        isMining = false;
        tunnelBaseY = Integer.MIN_VALUE;
    }
    
    /**
     * Scans the box in x, then z, then y order. The strict < keeps the first hit among equally
     * distant walls, and null is returned when no cell qualifies.
     */
    private BlockPos findNearestWall() {
        BlockPos entityPos = this.m_20183_();
        BlockPos nearestWall = null;
        double nearestDist = Double.MAX_VALUE;
        
        // Search in a radius for wall blocks
        for (int x = -15; x <= WALL_SEARCH_RADIUS; x++) {
            for (int z = -15; z <= WALL_SEARCH_RADIUS; z++) {
                for (int y = -3; y <= 3; y++) {
                    BlockPos checkPos = entityPos.m_7918_(x, y, z);
                    if (isWallPosition(checkPos)) {
                        double dist = entityPos.m_123331_(checkPos);
                        if (dist < nearestDist) {
                            nearestDist = dist;
                            nearestWall = checkPos;
                        }
                    }
                }
            }
        }
        
        return nearestWall;
    }

    /** Find an air position horizontally adjacent to the given wall block with sturdy ground below, where the miner can stand and reach it. */
    private BlockPos findApproachPosForWall(BlockPos wallPos) {
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos adjacent = wallPos.m_121945_(dir);
            if (this.m_9236_().m_8055_(adjacent).m_60795_()) {
                BlockPos below = adjacent.m_7495_();
                if (this.m_9236_().m_8055_(below).m_280296_()) {
                    return adjacent;
                }
            }
        }
        return null;
    }

    private boolean isValidApproachPos(BlockPos pos) {
        if (pos == null) return false;
        if (!this.m_9236_().m_8055_(pos).m_60795_()) return false;
        return this.m_9236_().m_8055_(pos.m_7495_()).m_280296_();
    }
    
    /**
     * A wall cell is a non-air, breakable block with at least one horizontally adjacent air cell.
     */
    private boolean isWallPosition(BlockPos pos) {
        BlockState state = this.m_9236_().m_8055_(pos);
        
        // Must not be air and must be breakable
        if (state.m_60795_() || state.m_60800_(this.m_9236_(), pos) < 0) return false;
        
        // Check if there's air adjacent (wall border)
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos front = pos.m_121945_(dir);
            if (this.m_9236_().m_8055_(front).m_60795_()) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Returns the direction pointing from the first air (or miner-occupied) neighbour back into
     * the wall, or null when none remains.
     */
    private Direction findDirectionToWall(BlockPos wallPos) {
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos adjacent = wallPos.m_121945_(dir);
            if (this.m_9236_().m_8055_(adjacent).m_60795_() || adjacent.equals(this.m_20183_())) {
                return dir.m_122424_();
            }
        }
        return null;
    }
    
    /**
     * Sets view, head and body angles together so the miner turns immediately instead of easing
     * toward the new direction.
     */
    private void faceDirection(Direction dir) {
        float yaw = dir.m_122435_();
        this.m_146922_(yaw);
        this.m_5616_(yaw);
        this.f_20883_ = yaw;
    }
    
    /**
     * Picks one of two blocks. The floor decides first: f_144267_ or f_152550_ gives f_152550_,
     * and f_50069_ or f_144266_ gives f_50069_. Failing that, any f_152550_ in the surrounding
     * 5×3×5 box gives f_152550_; otherwise f_50069_.
     */
    private BlockState getMatchingBlockType() {
        // Find nearby surface blocks to match
        BlockPos below = this.m_20183_().m_7495_();
        BlockState belowState = this.m_9236_().m_8055_(below);
        
        // Match the block type the miner is standing on
        if (belowState.m_204336_(BlockTags.f_144267_) || belowState.m_60713_(Blocks.f_152550_)) {
            return Blocks.f_152550_.m_49966_();
        }
        if (belowState.m_60713_(Blocks.f_50069_) || belowState.m_204336_(BlockTags.f_144266_)) {
            return Blocks.f_50069_.m_49966_();
        }
        
        // Otherwise, look around for the first match type
        for (BlockPos nearby : BlockPos.m_121940_(
                this.m_20183_().m_7918_(-2, -1, -2),
                this.m_20183_().m_7918_(2, 1, 2))) {
            BlockState state = this.m_9236_().m_8055_(nearby);
            if (state.m_60713_(Blocks.f_152550_)) {
                return Blocks.f_152550_.m_49966_();
            }
        }
        
        // Default to the second match type
        return Blocks.f_50069_.m_49966_();
    }
    
    /**
     * Up to 20 random tries, each at 15–20 blocks from the player and outside the 70° look cone.
     * Each try scans from 5 above to 5 below for solid ground under air. A miss on all 20 leaves
     * the miner where it is.
     */
    private void teleportNearPlayer(Player player) {
        // Try to teleport to valid location that's not visible from where player is looking
        Vec3 playerLook = player.m_20154_().m_82541_();
        
        for (int attempt = 0; attempt < 20; attempt++) {
            double angle = this.f_19796_.m_188500_() * Math.PI * 2;
            double distance = MAX_DISTANCE_FROM_PLAYER - 25.0 + this.f_19796_.m_188500_() * 5.0;
            
            double offsetX = Math.cos(angle) * distance;
            double offsetZ = Math.sin(angle) * distance;
            
            // Offsets are truncated to whole blocks, so a 17.8 × cos(angle) offset of 12.6 becomes
            // 12.
            BlockPos targetPos = player.m_20183_().m_7918_((int) offsetX, 0, (int) offsetZ);
            
            // Check if this position is outside player's field of view
            Vec3 toPos = Vec3.m_82539_(targetPos).m_82546_(player.m_146892_()).m_82541_();
            double dot = playerLook.m_82526_(toPos);
            
            // Only teleport if outside the avoidance FOV
            if (dot > Math.cos(Math.toRadians(TELEPORT_AVOID_FOV))) {
                continue; // Try again
            }
            
            // Find ground level
            for (int y = 5; y >= -5; y--) {
                BlockPos check = targetPos.m_7918_(0, y, 0);
                if (this.m_9236_().m_8055_(check).m_280296_() && 
                    this.m_9236_().m_8055_(check.m_7494_()).m_60795_()) {
                    
                    clearActiveMiningBlock();
                    clearTunnelMovementState();
                    // Teleport
                    this.m_6021_(check.m_123341_() + 0.5, check.m_123342_() + 1, check.m_123343_() + 0.5);
                    
                    needsToFindWall = true;
                    wallPosition = null;
                    approachPosition = null;
                    atWall = false;
                    isMining = false;
                    return;
                }
            }
        }
    }
    
    /**
     * Angle test plus m_142582_. When both eye positions coincide and the angle is undefined,
     * m_142582_ alone decides.
     */
    private boolean isPlayerLookingAt(Player player) {
        Vec3 playerLook = player.m_20154_();
        Vec3 toEntity = this.m_146892_().m_82546_(player.m_146892_());
        double len = toEntity.m_82553_();
        if (len < 1.0e-6) {
            return player.m_142582_(this);
        }

        Vec3 toEntityNorm = toEntity.m_82490_(1.0 / len);
        double dot = playerLook.m_82541_().m_82526_(toEntityNorm);
        double angle = Math.toDegrees(Math.acos(Mth.m_14008_(dot, -1.0, 1.0)));
        return angle <= PLAYER_LOOK_TRIGGER_FOV && player.m_142582_(this);
    }

    /**
     * Same angle computation without the m_142582_ check, returning 0 for coincident eyes; used
     * only for the startStaring log line.
     */
    private double getPlayerLookAngleToMiner(Player player) {
        Vec3 playerLook = player.m_20154_();
        Vec3 toEntity = this.m_146892_().m_82546_(player.m_146892_());
        double len = toEntity.m_82553_();
        if (len < 1.0e-6) return 0.0;

        Vec3 toEntityNorm = toEntity.m_82490_(1.0 / len);
        double dot = playerLook.m_82541_().m_82526_(toEntityNorm);
        return Math.toDegrees(Math.acos(Mth.m_14008_(dot, -1.0, 1.0)));
    }
    
    /**
     * Converts the radians from Mth.m_14136_ to degrees (57.2957… per radian) for yaw and pitch,
     * and also sets f_20883_ so the body turns with the head.
     */
    private void lookAtEntity(Entity target) {
        Vec3 delta = target.m_146892_().m_82546_(this.m_146892_());
        double horiz = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        float yaw = (float) (Mth.m_14136_(-delta.f_82479_, delta.f_82481_) * 57.29577951308232);
        float pitch = (float) -(Mth.m_14136_(delta.f_82480_, horiz) * 57.29577951308232);
        
        // Set head, body and view rotation together
        this.m_5616_(yaw);
        this.f_20883_ = yaw;
        this.m_146922_(yaw);
        this.m_146926_(pitch);
    }
    
    /**
     * Aims at the block centre like lookAtEntity but leaves f_20883_ untouched.
     */
    private void lookAtBlock(BlockPos pos) {
        Vec3 target = Vec3.m_82512_(pos);
        Vec3 delta = target.m_82546_(this.m_146892_());
        double horiz = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        float yaw = (float) (Mth.m_14136_(-delta.f_82479_, delta.f_82481_) * 57.29577951308232);
        float pitch = (float) -(Mth.m_14136_(delta.f_82480_, horiz) * 57.29577951308232);
        
        // Set head and view rotation
        this.m_5616_(yaw);
        this.m_146922_(yaw);
        this.m_146926_(pitch);
    }
    
    /**
     * Only searches on a ServerLevel; otherwise null, which m_8107_ treats as no player and
     * removes the miner.
     */
    @Nullable
    private Player findNearestPlayer() {
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            return serverLevel.m_45924_(this.m_20185_(), this.m_20186_(), this.m_20189_(), 64.0, false);
        }
        return null;
    }
    
    /**
     * The sound plays only when super reports the damage took effect, and only where f_46443_ is
     * false.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hurt = super.m_6469_(source, amount);
        if (hurt && !this.m_9236_().f_46443_) {
            this.m_5496_(SoundEvents.f_12323_, 1.0f, 1.0f);
        }
        return hurt;
    }
    
    /**
     * Runs its extras only when f_20919_ equals 1, so they happen at one value of that counter: 3
     * to 7 experience (3 plus a bounded 0–4) and a drop of Items.f_42385_.
     */
    @Override
    protected void m_6153_() {
        super.m_6153_();
        if (!this.m_9236_().f_46443_ && this.f_20919_ == 1) {
            int xp = 3 + this.f_19796_.m_188503_(5);
            ExperienceOrb.m_147082_((ServerLevel) this.m_9236_(), this.m_20182_(), xp);
            this.m_19998_(Items.f_42385_);
        }
    }
    
    /**
     * Saves identity, skin and placement and voice progress. Tunnel, staring and despawn state are
     * not written, so a reloaded miner restarts with fresh values for those.
     */
    @Override
    public void m_7380_(CompoundTag compound) {
        super.m_7380_(compound);
        compound.m_128359_("PlayerName", getPlayerName());
        getPlayerUUID().ifPresent(uuid -> compound.m_128362_("PlayerUUID", uuid));
        compound.m_128379_("IsSlim", isSlimModel());
        if (!getSkinTextureValue().isEmpty()) {
            compound.m_128359_("SkinTextureValue", getSkinTextureValue());
        }
        if (!getSkinTextureSignature().isEmpty()) {
            compound.m_128359_("SkinTextureSignature", getSkinTextureSignature());
        }
        compound.m_128379_("IsPlacingBlocks", isPlacingBlocks);
        compound.m_128405_("BlockPlacementTimer", blockPlacementTimer);
        compound.m_128405_("BlockPlacementPrepTicks", blockPlacementPrepTicks);
        compound.m_128405_("BlocksPlaced", blocksPlaced);
        compound.m_128405_("VoicePlaybackCooldownTicks", voicePlaybackCooldownTicks);
        compound.m_128405_("VoicePlaybackCount", voicePlaybackCount);
    }
    
    /**
     * Restores identity only when a UUID was saved, or else when a non-empty name was, through
     * setPlayerData. It then resyncs the placing flag, since isPlacingBlocks alone is not seen by
     * clients.
     */
    @Override
    public void m_7378_(CompoundTag compound) {
        super.m_7378_(compound);
        String name = compound.m_128461_("PlayerName");
        UUID uuid = compound.m_128403_("PlayerUUID") ? compound.m_128342_("PlayerUUID") : null;
        boolean isSlim = compound.m_128471_("IsSlim");
        String skinTextureValue = compound.m_128441_("SkinTextureValue") ? compound.m_128461_("SkinTextureValue") : null;
        String skinTextureSignature = compound.m_128441_("SkinTextureSignature") ? compound.m_128461_("SkinTextureSignature") : null;
        if (uuid != null) {
            setPlayerData(name, uuid, isSlim, skinTextureValue, skinTextureSignature);
        } else if (name != null && !name.isEmpty()) {
            setPlayerData(name, offlineUUIDForName(name), isSlim, skinTextureValue, skinTextureSignature);
        }
        isPlacingBlocks = compound.m_128471_("IsPlacingBlocks");
        blockPlacementTimer = compound.m_128451_("BlockPlacementTimer");
        blockPlacementPrepTicks = compound.m_128451_("BlockPlacementPrepTicks");
        blocksPlaced = compound.m_128451_("BlocksPlaced");
        voicePlaybackCooldownTicks = compound.m_128451_("VoicePlaybackCooldownTicks");
        voicePlaybackCount = compound.m_128451_("VoicePlaybackCount");
        this.f_19804_.m_135381_(DATA_IS_PLACING, isPlacingBlocks);
    }
    
    /**
     * Sets 20.0, BASE_SPEED and 0.0 on three attributes over Mob.m_21552_ defaults.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, BASE_SPEED)
                .m_22268_(Attributes.f_22278_, 0.0);
    }
    
    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12323_;
    }
    
    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12322_;
    }
    
    // EMF hooks: always report animations and models as suppressed
    public boolean emf$isAnimationSuppressed() {
        return true;
    }
    
    public boolean emf$isModelSuppressed() {
        return true;
    }
    
    public void emf$setAnimationSuppressed(boolean suppressed) {
        // Do nothing - always suppressed
    }
    
    public void emf$setModelSuppressed(boolean suppressed) {
        // Do nothing - always suppressed
    }
    
    public boolean emf$preventModelOverrides() {
        return true;
    }
}
