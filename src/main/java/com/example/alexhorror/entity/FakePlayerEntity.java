/*
 * Builds an entity that copies a player's name, UUID and skin, keeps them in synced data, and runs
 * a per-tick state machine on the server. m_8107_ first checks two persistent-data modes: a static
 * mode that freezes the entity and turns it toward its owner or the nearest player, and a mode
 * handed to TheOneWhoStayedController. Otherwise it counts down a despawn timer and moves next to
 * the nearest player when that player is far away and cannot see it. It then runs exactly one of
 * block placement, staring, fleeing, mining or idle, in that order of precedence. A player's gaze
 * starts a stare; when the stare ends, a cave instance builds a three-block column and then calls
 * m_146870_, while a surface instance flees and may trigger NeckSnapController. Identity, cave
 * flag, eye overlay state and placement progress are written to and read from the save tag.
 */
package com.example.alexhorror.entity;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.NeckSnapController;
import com.example.alexhorror.TheOneWhoStayedController;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class FakePlayerEntity extends PathfinderMob implements FakePlayerAnimationState, FakePlayerSkinProvider, WhiteEyesRevealState {
    /**
     * Persistent-data boolean key. When it is set, m_6052_ and m_20151_ return false, and m_8107_
     * holds the entity in place facing a player instead of running any other state.
     */
    public static final String DOPPELGANGER_STATIC_TAG = "alexhorror_doppelganger_static";
    /**
     * Persistent-data key holding a UUID as text. m_8107_ parses it to find the player to face in
     * static mode; a malformed value throws IllegalArgumentException, which is caught, and the
     * lookup then falls back to the nearest player within 16 blocks.
     */
    public static final String DOPPELGANGER_OWNER_UUID_TAG = "alexhorror_doppelganger_owner_uuid";
    /**
     * Number of handleStaring calls before the stare ends; handleStaring adds one per server tick,
     * so 40 means 40 ticks. The field is a mutable static, so a new value applies to every
     * instance at once.
     */
    public static int STARE_DURATION = 40;
    private static final double BASE_SPEED = 0.25;
    /**
     * Checked only once every TELEPORT_CHECK_INTERVAL ticks, against m_20270_ to the nearest
     * player, and only while that player's m_142582_ toward this entity is false.
     */
    private static final double MAX_DISTANCE_FROM_PLAYER = 40.0;
    /**
     * A double compared with the int counter teleportCheckTicks, so the check fires on the 100th
     * tick after the previous reset.
     */
    private static final double TELEPORT_CHECK_INTERVAL = 100.0;
    /**
     * Starting value of despawnTimer. startStaring raises it to DETECTED_DESPAWN_TIME the first
     * time the entity is stared at, and never again after that.
     */
    private static final int BASE_DESPAWN_TIME = 2400;
    private static final int DETECTED_DESPAWN_TIME = 4800;
    /**
     * Half-angle in degrees. isPlayerLookingAt accepts angles up to 70 degrees from the player's
     * look vector. teleportNearPlayer rejects spots whose direction has a dot product above
     * cos(70°), which is about 0.342.
     */
    private static final double DETECTION_FOV = 70.0;
    /**
     * Cast to int for the loop bounds, giving offsets from -15 to 15 on both horizontal axes and
     * -3 to 3 vertically: 31 × 31 × 7 = 6727 positions checked on each findNearestWall call.
     */
    private static final double WALL_SEARCH_RADIUS = 15.0;
    
    /**
     * Synced values are registered here with their defaults in m_8097_. An empty name or an empty
     * skin string means no value has been set yet.
     */
    private static final EntityDataAccessor<String> DATA_PLAYER_NAME = 
            SynchedEntityData.m_135353_(FakePlayerEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Optional<UUID>> DATA_PLAYER_UUID = 
            SynchedEntityData.m_135353_(FakePlayerEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Boolean> DATA_IS_SLIM = 
            SynchedEntityData.m_135353_(FakePlayerEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_IN_CAVE = 
            SynchedEntityData.m_135353_(FakePlayerEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<String> DATA_SKIN_TEXTURE_VALUE =
            SynchedEntityData.m_135353_(FakePlayerEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_SKIN_TEXTURE_SIGNATURE =
            SynchedEntityData.m_135353_(FakePlayerEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Eye overlay state and mode, stored as the mode's serialized name. Their setters only write
     * when the level's f_46443_ is false.
     */
    private static final EntityDataAccessor<Boolean> DATA_WHITE_EYES_REVEALED =
            SynchedEntityData.m_135353_(FakePlayerEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<String> DATA_WHITE_EYES_MODE =
            SynchedEntityData.m_135353_(FakePlayerEntity.class, EntityDataSerializers.f_135030_);
    
    private UUID targetPlayerUUID;
    /**
     * Cached profile. setPlayerData rebuilds it each time; getPlayerProfile rebuilds it lazily
     * from synced data when it is still null.
     */
    private GameProfile playerProfile;
    /**
     * Stare state. startStaring sets it and handleStaring consumes it; stareTicks counts up from
     * 0.
     */
    private boolean isStaring = false;
    private int stareTicks = 0;
    private Player stareTarget = null;
    /**
     * Flee state. startFleeing resets every field from here to neckSnapTriggeredThisFlee, so each
     * flee starts with fresh counters, no target and the neck-snap trigger re-armed.
     */
    private boolean isFleeing = false;
    private int fleeTicks = 0;
    private BlockPos fleeTarget = null;
    private int outOfSightTicks = 0;
    private Vec3 lastFleePos = null;
    private int fleeStuckTicks = 0;
    private int fleeRepathCooldown = 0;
    private int waterSinkTicks = 0;
    private boolean neckSnapTriggeredThisFlee = false;
    /**
     * Mining state. miningDirection is fixed once the entity reaches a wall, and every later dig
     * or step goes that way.
     */
    private boolean isMining = false;
    /**
     * True means handleIdle must search for a wall again. setInCave(true) and a cave teleport set
     * it back to true.
     */
    private boolean needsToFindWall = true;
    private BlockPos wallPosition = null;
    private Direction miningDirection = null;
    private BlockPos currentMiningBlock = null;
    private int miningTicks = 0;
    private boolean atWall = false;
    private int miningStuckTicks = 0;
    private static final int MINING_STUCK_TIMEOUT = 30;
    private static final double MINING_DIRECT_SPEED = 0.22;
    /**
     * Placement progress. These three fields are saved and loaded, so a column that was half built
     * is finished after a reload.
     */
    private boolean isPlacingBlocks = false;
    private int blockPlacementTimer = 0;
    private int blocksPlaced = 0;

    /**
     * Counts down once per normal tick. At zero, m_8107_ calls m_146870_. The field is not saved,
     * so a reloaded entity starts again from BASE_DESPAWN_TIME.
     */
    private int despawnTimer = BASE_DESPAWN_TIME;
    private boolean wasDetected = false;
    private int teleportCheckTicks = 0;
    
    /**
     * Calls m_21530_ and m_20242_(false), then adds five string tags with m_20049_. Every instance
     * carries these tags, including the alexhorror_fake_player marker, from the moment it is
     * constructed.
     */
    public FakePlayerEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_21530_();
        this.m_20242_(false);
        this.m_20049_("no_animations");
        this.m_20049_("vanilla_animations");
        this.m_20049_("exclude_animations");
        this.m_20049_("fresh_animations_exclude");
        this.m_20049_("alexhorror_fake_player");
    }
    
    /**
     * Registers every synced accessor with its default value. The getters and setPlayerData read
     * and write these slots, so each slot must be defined here first. The overlay mode starts as
     * AUTO's serialized name.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_PLAYER_NAME, "");
        this.f_19804_.m_135372_(DATA_PLAYER_UUID, Optional.empty());
        this.f_19804_.m_135372_(DATA_IS_SLIM, false);
        this.f_19804_.m_135372_(DATA_IN_CAVE, false);
        this.f_19804_.m_135372_(DATA_SKIN_TEXTURE_VALUE, "");
        this.f_19804_.m_135372_(DATA_SKIN_TEXTURE_SIGNATURE, "");
        this.f_19804_.m_135372_(DATA_WHITE_EYES_REVEALED, false);
        this.f_19804_.m_135372_(DATA_WHITE_EYES_MODE, WhiteEyesOverlayMode.AUTO.serializedName());
    }
    
    /**
     * Empty override: nothing is added in m_8099_. All movement and facing come from the handlers
     * called by m_8107_.
     */
    @Override
    protected void m_8099_() {}

    /**
     * Builds a name-based UUID from "OfflinePlayer:" plus the name in UTF-8, so the same name
     * always gives the same UUID. For example, two entities given only the name "Steve" end up
     * with identical UUIDs and therefore identical profiles.
     */
    private static UUID offlineUUIDForName(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
    
    public void setPlayerData(String name, UUID uuid, boolean isSlim) {
        setPlayerData(name, uuid, isSlim, null, null);
    }

    /**
     * Normalizes its inputs (a null name becomes empty, a null UUID becomes the offline UUID, null
     * skin strings become empty) and writes the synced slots. It then rebuilds the profile. The
     * skin slots must be written before applySkinProperties runs, because that method reads them
     * back instead of using the parameters.
     */
    public void setPlayerData(String name, UUID uuid, boolean isSlim, String skinTextureValue, String skinTextureSignature) {
        if (name == null) {
            name = "";
        }

        if (uuid == null) {
            uuid = offlineUUIDForName(name);
            AlexHorrorMod.LOGGER.debug("[FakePlayer] skin fallback to offline UUID for {}", name);
        }

        this.f_19804_.m_135381_(DATA_PLAYER_NAME, name);
        this.f_19804_.m_135381_(DATA_PLAYER_UUID, Optional.of(uuid));
        this.f_19804_.m_135381_(DATA_IS_SLIM, isSlim);
        this.f_19804_.m_135381_(DATA_SKIN_TEXTURE_VALUE, skinTextureValue != null ? skinTextureValue : "");
        this.f_19804_.m_135381_(DATA_SKIN_TEXTURE_SIGNATURE, skinTextureSignature != null ? skinTextureSignature : "");

        this.targetPlayerUUID = uuid;
        this.playerProfile = new GameProfile(uuid, name);
        this.applySkinProperties(this.playerProfile);
        this.m_6593_(Component.m_237113_(name));
        this.m_20340_(true);
    }
    
    /**
     * Always uses the offline UUID derived from the name, so no real account UUID or skin strings
     * are attached.
     */
    public void setPlayerData(String name, boolean isSlim) {
        UUID uuid = offlineUUIDForName(name);
        this.setPlayerData(name, uuid, isSlim);
    }
    
    public String getSkinTextureValue() {
        return this.f_19804_.m_135370_(DATA_SKIN_TEXTURE_VALUE);
    }

    public String getSkinTextureSignature() {
        return this.f_19804_.m_135370_(DATA_SKIN_TEXTURE_SIGNATURE);
    }
    
    /**
     * Entering a cave puts Items.f_42385_ in the main hand and re-arms the wall search. Leaving
     * clears the hand. atWall and miningDirection are left unchanged either way.
     */
    public void setInCave(boolean inCave) {
        this.f_19804_.m_135381_(DATA_IN_CAVE, inCave);
        if (inCave) {
            this.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42385_));
            this.needsToFindWall = true;
        } else {
            this.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        }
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
    
    public boolean isInCave() {
        return this.f_19804_.m_135370_(DATA_IN_CAVE);
    }
    
    @Override
    public boolean hasWhiteEyesRevealed() {
        return this.f_19804_.m_135370_(DATA_WHITE_EYES_REVEALED);
    }

    /**
     * Only writes when the level's f_46443_ is false; otherwise the call does nothing.
     */
    public void setWhiteEyesRevealed(boolean revealed) {
        if (!this.m_9236_().f_46443_) {
            this.f_19804_.m_135381_(DATA_WHITE_EYES_REVEALED, revealed);
        }
    }

    @Override
    public WhiteEyesOverlayMode whiteEyesOverlayMode() {
        // The stored string goes through WhiteEyesOverlayMode.parse on every read, so the mode is
        // never cached on the entity.
        return WhiteEyesOverlayMode.parse(this.f_19804_.m_135370_(DATA_WHITE_EYES_MODE));
    }

    public void setWhiteEyesOverlayMode(WhiteEyesOverlayMode mode) {
        if (!this.m_9236_().f_46443_) {
            // A null mode is stored as AUTO. Like the reveal setter, this only writes when
            // f_46443_ is false.
            this.f_19804_.m_135381_(DATA_WHITE_EYES_MODE, (mode == null ? WhiteEyesOverlayMode.AUTO : mode).serializedName());
        }
    }
    
    /**
     * These animation getters return the raw server-side fields. miningTicks climbs to 30 and then
     * resets to 0 after each block is broken.
     */
    @Override
    public boolean isMiningActive() {
        return isMining;
    }
    
    @Override
    public boolean isFleeingActive() {
        return isFleeing;
    }
    
    @Override
    public int getMiningTicks() {
        return miningTicks;
    }
    
    @Override
    public MiningAnimationStyle getMiningAnimationStyle() {
        return MiningAnimationStyle.VANILLA_SWING;
    }
    
    /**
     * Both this override and m_20151_ below return false only for static instances.
     */
    @Override
    public boolean m_6052_() {
        return !getPersistentData().m_128471_(DOPPELGANGER_STATIC_TAG);
    }

    @Override
    public boolean m_20151_() {
        return !getPersistentData().m_128471_(DOPPELGANGER_STATIC_TAG);
    }

    /**
     * Returns the cached profile if there is one. Otherwise it builds one only when both a UUID
     * and a non-empty name are synced, which covers an instance that received synced data but
     * never had setPlayerData called on it. A null result is not cached, so the next call tries
     * again.
     */
    @Override
    @Nullable
    public GameProfile getPlayerProfile() {
        if (playerProfile != null) {
            return playerProfile;
        }
        
        Optional<UUID> optUuid = getPlayerUUID();
        String name = getPlayerName();
        
        if (!optUuid.isEmpty() && name != null && !name.isEmpty()) {
            playerProfile = new GameProfile(optUuid.get(), name);
            applySkinProperties(playerProfile);
            return playerProfile;
        }
        
        return null;
    }

    /**
     * Does nothing when there is no skin value. Existing "textures" entries are removed before a
     * new one is added, so repeated calls keep a single property. A signed Property is used only
     * when a non-empty signature exists.
     */
    private void applySkinProperties(GameProfile profile) {
        if (profile == null) {
            return;
        }

        String skinValue = getSkinTextureValue();
        if (skinValue == null || skinValue.isEmpty()) {
            return;
        }

        String signature = getSkinTextureSignature();
        profile.getProperties().removeAll("textures");
        if (signature != null && !signature.isEmpty()) {
            profile.getProperties().put("textures", new Property("textures", skinValue, signature));
        } else {
            profile.getProperties().put("textures", new Property("textures", skinValue));
        }
    }
    
    /**
     * Runs the superclass tick first. All of the custom logic below only runs when the level's
     * f_46443_ is false.
     */
    @Override
    public void m_8107_() {
        super.m_8107_();
        
        if (this.m_9236_().f_46443_) {
            return;
        }
        
        // super.m_20151_ bypasses this class's override, so the check reads the underlying flag.
        // When m_8077_ is true and that flag is false, m_20340_(true) is called again.
        if (!this.getPersistentData().m_128471_(DOPPELGANGER_STATIC_TAG) && this.m_8077_() && !super.m_20151_()) {
            this.m_20340_(true);
        }

        // Static mode zeroes motion and calls m_6858_(false) on every tick, then returns. Because
        // of that early return, the despawn timer, teleport check and states never run for a
        // static instance.
        if (this.getPersistentData().m_128471_(DOPPELGANGER_STATIC_TAG)) {
            this.m_21573_().m_26573_();
            this.m_20256_(Vec3.f_82478_);
            this.m_6858_(false);

            Player staredPlayer = null;
            // m_128461_ gives the stored text, and an empty string skips the lookup. The owner is
            // looked up on the server's player list, so it can be found even outside the 16-block
            // fallback radius.
            String ownerUuidRaw = this.getPersistentData().m_128461_(DOPPELGANGER_OWNER_UUID_TAG);
            if (!ownerUuidRaw.isEmpty() && this.m_9236_() instanceof ServerLevel serverLevel) {
                try {
                    UUID ownerUuid = UUID.fromString(ownerUuidRaw);
                    staredPlayer = serverLevel.m_7654_().m_6846_().m_11259_(ownerUuid);
                } catch (IllegalArgumentException ignored) {
                }
            }
            if (staredPlayer == null) {
                staredPlayer = this.m_9236_().m_45930_(this, 16.0D);
            }

            if (staredPlayer != null) {
                this.m_21391_(staredPlayer, 180.0F, 90.0F);
                Vec3 toPlayer = staredPlayer.m_20182_().m_82546_(this.m_20182_());
                // Yaw is atan2(dz, dx) in degrees minus 90. Example: a player straight along +Z
                // gives dx 0, dz 1, so atan2 = 90 and yaw = 0; a player along +X gives atan2 = 0
                // and yaw = -90. The same yaw goes into all three rotation fields so the body and
                // head match.
                float yaw = (float) (Math.toDegrees(Math.atan2(toPlayer.f_82481_, toPlayer.f_82479_)) - 90.0D);
                this.m_146922_(yaw);
                this.m_5616_(yaw);
                this.f_20883_ = yaw;
            }

            return;
        }

        // This mode is driven entirely by TheOneWhoStayedController each tick. It skips the
        // despawn timer and every state below, and re-applies m_20340_ under the same condition as
        // above.
        if (this.getPersistentData().m_128471_("alexhorror_the_one_who_stayed")) {
            if (this.m_8077_() && !super.m_20151_()) {
                this.m_20340_(true);
            }
            TheOneWhoStayedController.tickEntity(this);
            return;
        }

        // The countdown runs before the player lookup. An entity that is never stared at therefore
        // calls m_146870_ after 2400 ticks, even if a player stays close to it the whole time.
        despawnTimer--;
        if (despawnTimer <= 0) {
            this.m_146870_();
            return;
        }
        
        // With no player within 64 blocks (see findNearestPlayer), the entity calls m_146870_ at
        // once.
        Player nearestPlayer = findNearestPlayer();
        if (nearestPlayer == null) {
            this.m_146870_();
            return;
        }
        
        // The counter resets whether or not a teleport happens. A failed teleportNearPlayer is
        // therefore only retried 100 ticks later.
        teleportCheckTicks++;
        if (teleportCheckTicks >= TELEPORT_CHECK_INTERVAL) {
            teleportCheckTicks = 0;
            
            double distance = this.m_20270_(nearestPlayer);
            
            if (distance > MAX_DISTANCE_FROM_PLAYER && 
                !nearestPlayer.m_142582_(this)) {
                teleportNearPlayer(nearestPlayer);
            }
        }

        // Placement comes before every other state and returns early, so a gaze during
        // construction cannot start a new stare.
        if (isPlacingBlocks) {
            handleBlockPlacement();
            return;
        }
        
        // Only one state runs per tick, in this order. The start methods clear the other flags, so
        // normally only one flag is true at a time.
        if (isStaring) {
            handleStaring(nearestPlayer);
        } else if (isFleeing) {
            handleFleeing(nearestPlayer);
        } else if (isMining) {
            handleMining(nearestPlayer);
        } else {
            handleIdle(nearestPlayer);
        }
    }
    
    /**
     * The gaze check comes first, so a player looking at the entity interrupts idle behaviour on
     * both the cave and surface paths.
     */
    private void handleIdle(Player player) {
        if (isPlayerLookingAt(player)) {
            startStaring(player);
            return;
        }

        if (isInCave()) {
            // While needsToFindWall stays true, findNearestWall runs again on every tick until the
            // entity reaches the approach position. The target wall can change from tick to tick
            // as the entity moves.
            if (needsToFindWall && !isMining) {
                wallPosition = findNearestWall();

                if (wallPosition == null) {
                    return;
                }

                // The entity cannot stand inside the wall, so it walks to an open neighbour of the
                // wall instead. When no neighbour has air over solid ground, the search state is
                // cleared and starts again on the next tick.
                BlockPos approachPos = findApproachPosForWall(wallPosition);
                if (approachPos == null) {
                    needsToFindWall = true;
                    wallPosition = null;
                    return;
                }

                this.m_21573_().m_26519_(approachPos.m_123341_() + 0.5, approachPos.m_123342_(), approachPos.m_123343_() + 0.5, 1.0);
                lookAtBlock(wallPosition);
                // Arrival means a squared distance below 2.25, which is within 1.5 blocks of the
                // approach block's centre. Only then are the dig direction and facing fixed and
                // mining started.
                if (this.m_20238_(Vec3.m_82512_(approachPos)) < 1.5D * 1.5D) {
                    this.m_21573_().m_26573_();
                    this.m_20256_(Vec3.f_82478_);

                    Direction dirToWall = findDirectionToWall(wallPosition);
                    if (dirToWall != null) {
                        miningDirection = dirToWall;
                        faceDirection(miningDirection);
                        needsToFindWall = false;
                        atWall = true;
                        startMining();
                    } else {
                        needsToFindWall = true;
                        wallPosition = null;
                    }
                }
            } else if (atWall && !isMining) {
                startMining();
            }
        } else {
            // Above ground, the entity follows the player while farther than 15 blocks. Closer
            // than that, it stands still and keeps turning to face the player.
            double distance = this.m_20270_(player);
            
            if (distance > 15.0) {
                this.m_21573_().m_5624_(player, 1.0);
                lookAtEntity(player);
            } else {
                this.m_21573_().m_26573_();
                this.m_20256_(Vec3.f_82478_);
                lookAtEntity(player);
            }
        }
    }
    
    /**
     * Holds the entity still and facing the player on every tick. stareTicks is incremented before
     * the comparison, so with STARE_DURATION 40 the switch happens on the 40th call, even if the
     * player has looked away by then.
     */
    private void handleStaring(Player player) {
        stareTicks++;
        
        lookAtEntity(player);
        
        this.m_20256_(Vec3.f_82478_);
        this.m_21573_().m_26573_();
        this.m_6858_(false);
        
        if (stareTicks >= STARE_DURATION) {
            isStaring = false;
            
            // When the stare ends, a cave instance switches to block placement and a surface
            // instance flees. The player passed in is the nearest player at that tick, not
            // necessarily stareTarget.
            if (isInCave()) {
                buildWallAndHide(player);
            } else {
                startFleeing(player);
            }
        }
    }
    
    private void handleFleeing(Player player) {
        fleeTicks++;

        // Surface only, at most once per flee: when a ServerPlayer's m_20280_ is at most 81.0,
        // NeckSnapController.trigger runs for that player and the entity immediately calls
        // m_146870_.
        if (!isInCave() && !neckSnapTriggeredThisFlee && player instanceof ServerPlayer serverPlayer && this.m_20280_(player) <= 81.0D) {
            neckSnapTriggeredThisFlee = true;
            NeckSnapController.trigger(serverPlayer);
            this.m_146870_();
            return;
        }

        // While m_20069_ is true, the entity does not navigate. It gets a fixed downward velocity
        // of -0.45 every tick, and after 40 consecutive such ticks it calls m_146870_. Leaving
        // that condition resets the count.
        if (this.m_20069_()) {
            this.m_21573_().m_26573_();
            this.m_6858_(false);
            this.m_20334_(0.0, -0.45, 0.0);
            waterSinkTicks++;
            if (waterSinkTicks >= 40) {
                this.m_146870_();
            }
            return;
        } else if (waterSinkTicks > 0) {
            waterSinkTicks = 0;
        }
        
        // Twenty consecutive ticks where no ray from canPlayerSeeMe reaches the entity end the
        // flee. Being seen for a single tick resets the count.
        if (!canPlayerSeeMe(player)) {
            outOfSightTicks++;
            if (outOfSightTicks >= 20) {
                this.m_146870_();
                return;
            }
        } else {
            outOfSightTicks = 0;
        }
        
        // The first target is chosen on the first flee tick, since startFleeing sets fleeTicks to
        // 0 and this method increments it first. Flee moves use speed 1.3.
        if (fleeTicks == 1) {
            fleeTarget = findFleeTarget(player);
            if (fleeTarget != null) {
                this.m_21573_().m_26519_(
                    fleeTarget.m_123341_() + 0.5,
                    fleeTarget.m_123342_(),
                    fleeTarget.m_123343_() + 0.5,
                    1.3
                );
                this.m_6858_(true);
            }

        }

        // When m_26571_ reports true, a new target is picked. The only exception is being within 3
        // blocks (squared 9.0) of the current target while unseen, which instead ends the flee
        // through m_146870_.
        if (this.m_21573_().m_26571_()) {
            if (fleeTarget != null && this.m_20238_(Vec3.m_82512_(fleeTarget)) < 3.0 * 3.0) {
                if (!canPlayerSeeMe(player)) {
                    this.m_146870_();
                    return;
                }
                if (fleeTarget != null && this.m_20238_(Vec3.m_82512_(fleeTarget)) > 3.0 * 3.0) {
                    this.m_21573_().m_26519_(fleeTarget.m_123341_() + 0.5, fleeTarget.m_123342_(), fleeTarget.m_123343_() + 0.5, 1.3);
                } else {
                    fleeTarget = findFleeTarget(player);
                    if (fleeTarget != null) {
                        this.m_21573_().m_26519_(fleeTarget.m_123341_() + 0.5, fleeTarget.m_123342_(), fleeTarget.m_123343_() + 0.5, 1.3);
                    }
                }
            } else {
                fleeTarget = findFleeTarget(player);
                if (fleeTarget != null) {
                    this.m_21573_().m_26519_(fleeTarget.m_123341_() + 0.5, fleeTarget.m_123342_(), fleeTarget.m_123343_() + 0.5, 1.3);
                }
            }
        }
        this.m_6858_(true);
        if (fleeRepathCooldown > 0) {
            fleeRepathCooldown--;
        }

        // Movement is measured against an anchor that only moves after a step of at least 0.05
        // blocks (squared 0.0025). Slow creeping therefore builds up from the anchor and
        // eventually counts as movement, instead of counting as stuck every tick.
        if (lastFleePos == null) {
            lastFleePos = this.m_20182_();
        } else {
            double moved = this.m_20182_().m_82557_(lastFleePos);
            if (moved < 0.0025D) {
                fleeStuckTicks++;
            } else {
                fleeStuckTicks = 0;
                lastFleePos = this.m_20182_();
            }
        }

        // After 40 stuck ticks, the entity first tries dry ground within 8 blocks and otherwise
        // picks a fresh flee target. The 20-tick cooldown gives the new path time to work before
        // the next attempt.
        if ((fleeStuckTicks >= 40 || (this.m_20069_() && fleeStuckTicks >= 10)) && fleeRepathCooldown == 0) {
            boolean escaped = tryEscapeToDryGround();
            if (!escaped) {
                fleeTarget = findFleeTarget(player);
                if (fleeTarget != null) {
                    this.m_21573_().m_26519_(
                        fleeTarget.m_123341_() + 0.5,
                        fleeTarget.m_123342_(),
                        fleeTarget.m_123343_() + 0.5,
                        1.3
                    );
                }
            }
            fleeStuckTicks = 0;
            fleeRepathCooldown = 20;
        }
        
        // A hard limit: whatever else happens, a flee that reaches 400 ticks ends with m_146870_.
        if (fleeTicks >= 400) {
            this.m_146870_();
        }
    }
    
    /**
     * Samples 15 directions around the line leading away from the player. When the two positions
     * nearly coincide (squared length under 0.01), that base direction is replaced by a random
     * horizontal unit vector.
     */
    private BlockPos findFleeTarget(Player player) {
        Vec3 playerPos = player.m_20182_();
        Vec3 currentPos = this.m_20182_();

        Vec3 idealDirection = currentPos.m_82546_(playerPos);
        if (idealDirection.m_82556_() < 0.01) {
            double angle = this.f_19796_.m_188500_() * Math.PI * 2.0;
            idealDirection = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
        }
        idealDirection = idealDirection.m_82541_();

        List<FleeCandidate> candidates = new ArrayList<FleeCandidate>();

        for (int i = 0; i < 15; i++) {
            // Offsets range over ±0.11π radians, about ±19.8 degrees. The vector is rotated in the
            // XZ plane, so an offset of 0 leaves the away direction unchanged.
            double angleOffset = (this.f_19796_.m_188500_() - 0.5) * Math.PI * 0.22;

            double cos = Math.cos(angleOffset);
            double sin = Math.sin(angleOffset);
            Vec3 adjustedDirection = new Vec3(
                idealDirection.f_82479_ * cos - idealDirection.f_82481_ * sin,
                0,
                idealDirection.f_82479_ * sin + idealDirection.f_82481_ * cos
            ).m_82541_();

            // Distances are 20 to 30 blocks. The horizontal offsets are truncated to int, so a
            // component of 0.7 × 25 = 17.5 becomes 17.
            double distance = 20.0 + this.f_19796_.m_188500_() * 10.0;

            BlockPos targetPos = this.m_20183_().m_7918_(
                (int)(adjustedDirection.f_82479_ * distance),
                0,
                (int)(adjustedDirection.f_82481_ * distance)
            );

            // Directions with fluid in the first 10 blocks at the entity's own height are dropped
            // before any ground search, scoring or loaded-chunk check.
            if (hasWaterAhead(adjustedDirection, 10)) {
                continue;
            }

            BlockPos groundPos = findGroundNear(targetPos);
            if (groundPos != null && this.m_9236_().m_46749_(groundPos)) {
                if (isFleeTargetValid(groundPos)) {
                    float score = scoreFleeTarget(groundPos, playerPos);
                    candidates.add(new FleeCandidate(groundPos, score));
                }
            }
        }

        if (!candidates.isEmpty()) {
            // Sorts by score, highest first; the top entry wins. If no sample survives, the
            // fallback below goes 25 blocks straight along the away direction.
            candidates.sort((a, b) -> Float.compare(b.score, a.score));
            return candidates.get(0).pos;
        }

        BlockPos fallbackPos = this.m_20183_().m_7918_(
            (int)(idealDirection.f_82479_ * 25.0),
            0,
            (int)(idealDirection.f_82481_ * 25.0)
        );
        BlockPos groundPos = findGroundNear(fallbackPos);

        // If even the fallback column has no ground, the target becomes 20 blocks along the
        // direction Direction.m_122364_ gives for the current yaw, with no ground or validity
        // check.
        return groundPos != null ? groundPos : this.m_20183_().m_5484_(Direction.m_122364_(this.m_146908_()), 20);
    }

    /**
     * Samples whole-block steps from 2 up to distance along the normalized direction, at the
     * entity's feet height. Any non-empty fluid state counts as water; for distance 10 that is 9
     * samples.
     */
    private boolean hasWaterAhead(Vec3 direction, int distance) {
        Vec3 start = this.m_20182_();
        Vec3 dirNormalized = direction.m_82541_();
        
        for (int i = 2; i <= distance; i++) {
            Vec3 checkPos = start.m_82549_(dirNormalized.m_82490_(i));
            BlockPos blockPos = BlockPos.m_274561_(checkPos.f_82479_, this.m_20186_(), checkPos.f_82481_);
            BlockState state = this.m_9236_().m_8055_(blockPos);
            
            if (!state.m_60819_().m_76178_()) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Score = 100 + 2 per block from the player + 10 if the target is not higher than the entity,
     * -15 if more than 3 higher, + 3 per cover block (capped at 10), and -20 if under 15 blocks
     * from the entity. Example: 25 blocks from the player, level, 4 cover blocks, 22 blocks away
     * gives 100 + 50 + 10 + 12 = 172.
     */
    private float scoreFleeTarget(BlockPos target, Vec3 playerPos) {
        float score = 100.0f;

        double distFromPlayer = Vec3.m_82512_(target).m_82554_(playerPos);
        score += distFromPlayer * 2.0;

        int heightDiff = target.m_123342_() - this.m_20183_().m_123342_();
        if (heightDiff <= 0) score += 10.0f;
        else if (heightDiff > 3) score -= 15.0f;

        int coverScore = 0;
        // Cover is counted in a 7 × 6 × 7 box from the target's level up to 5 blocks above,
        // matching either of two block tags. The loop stops at 10 matches, so cover adds at most
        // 30.
        for (BlockPos checkPos : BlockPos.m_121940_(target.m_7918_(-3, 0, -3), target.m_7918_(3, 5, 3))) {
            BlockState state = this.m_9236_().m_8055_(checkPos);
            if (state.m_204336_(BlockTags.f_13035_) || state.m_204336_(BlockTags.f_13106_)) {
                coverScore++;
                if (coverScore >= 10) break;
            }
        }
        score += coverScore * 3.0f;

        double distFromSelf = Vec3.m_82512_(target).m_82554_(this.m_20182_());
        if (distFromSelf < 15.0) score -= 20.0f;

        return score;
    }
    
    /**
     * Pairs a candidate position with its score so that findFleeTarget can sort the candidates.
     */
    private static class FleeCandidate {
        BlockPos pos;
        float score;
        
        FleeCandidate(BlockPos pos, float score) {
            this.pos = pos;
            this.score = score;
        }
    }
    
    /**
     * A target passes when its two blocks of headroom are air, tagged f_13035_ or satisfy
     * m_247087_, when the straight line to it has no sample blocked by a column with three solid
     * blocks, and when the target block itself does not satisfy m_278721_.
     */
    private boolean isFleeTargetValid(BlockPos target) {
        for (int h = 1; h <= 2; h++) {
            BlockPos above = target.m_6630_(h);
            BlockState state = this.m_9236_().m_8055_(above);
            if (!state.m_60795_() && !state.m_204336_(BlockTags.f_13035_) && !state.m_247087_()) {
                return false;
            }
        }
        
        Vec3 fromPos = this.m_20182_();
        Vec3 toPos = Vec3.m_82512_(target);
        double distance = fromPos.m_82554_(toPos);
        int samples = 5;
        
        // The five samples lie at 1/6 through 5/6 of the way to the target. A solid block alone
        // does not reject a sample; the column from the sample up 3 blocks must hold at least 3
        // blocks that satisfy m_280296_.
        for (int i = 1; i <= samples; i++) {
            double ratio = (double) i / (samples + 1);
            Vec3 samplePos = fromPos.m_82549_(toPos.m_82546_(fromPos).m_82490_(ratio));
            BlockPos sampleBlockPos = BlockPos.m_274446_(samplePos);
            
            for (int h = 0; h <= 2; h++) {
                BlockPos checkPos = sampleBlockPos.m_6630_(h);
                BlockState state = this.m_9236_().m_8055_(checkPos);
                if (state.m_280296_() && !state.m_204336_(BlockTags.f_13035_)) {
                    int solidCount = 0;
                    for (int hh = 0; hh <= 3; hh++) {
                        BlockPos columnCheck = sampleBlockPos.m_6630_(hh);
                        BlockState columnState = this.m_9236_().m_8055_(columnCheck);
                        if (columnState.m_280296_()) {
                            solidCount++;
                        }
                    }
                    if (solidCount >= 3) {
                        return false;
                    }
                }
            }
        }
        
        BlockState targetState = this.m_9236_().m_8055_(target);
        if (targetState.m_278721_()) {
            return false;
        }
        
        return true;
    }

    /**
     * Returns true as soon as a spot is found and a move is requested, whether or not the path can
     * be followed. The caller then skips choosing a new flee target.
     */
    private boolean tryEscapeToDryGround() {
        BlockPos dryGround = findDryGroundNearby(this.m_20183_(), 8);
        if (dryGround == null) {
            return false;
        }
        this.m_21573_().m_26519_(dryGround.m_123341_() + 0.5, dryGround.m_123342_(), dryGround.m_123343_() + 0.5, 1.3);
        return true;
    }

    /**
     * Scans a 17 × 17 × 5 box (1445 positions for radius 8) for a spot with solid, fluid-free
     * ground below and passable, fluid-free feet and head blocks. The closest by m_123331_ wins,
     * and because the comparison is strict, ties keep the first spot found in scan order.
     */
    private BlockPos findDryGroundNearby(BlockPos center, int radius) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -2; dy <= 2; dy++) {
                    BlockPos candidate = center.m_7918_(dx, dy, dz);
                    BlockState below = this.m_9236_().m_8055_(candidate.m_7495_());
                    BlockState feet = this.m_9236_().m_8055_(candidate);
                    BlockState head = this.m_9236_().m_8055_(candidate.m_7494_());

                    if (!below.m_280296_() || !below.m_60819_().m_76178_()) {
                        continue;
                    }
                    if (!feet.m_60819_().m_76178_() || !head.m_60819_().m_76178_()) {
                        continue;
                    }
                    if (!(feet.m_60795_() || feet.m_247087_()) || !(head.m_60795_() || head.m_247087_())) {
                        continue;
                    }

                    double dist = center.m_123331_(candidate);
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = candidate;
                    }
                }
            }
        }
        return best;
    }
    
    /**
     * Looks downward first, up to 10 blocks, for a solid block with air above, and returns that
     * air position. Example: probing at y 70 over ground at y 67 returns y 68. Only if that fails
     * does it look 1 to 5 blocks upward; otherwise it returns null.
     */
    private BlockPos findGroundNear(BlockPos pos) {
        for (int y = 0; y <= 10; y++) {
            BlockPos check = pos.m_7918_(0, -y, 0);
            if (this.m_9236_().m_8055_(check).m_280296_() &&
                this.m_9236_().m_8055_(check.m_7494_()).m_60795_()) {
                return check.m_7494_();
            }
        }
        
        for (int y = 1; y <= 5; y++) {
            BlockPos check = pos.m_7918_(0, y, 0);
            if (this.m_9236_().m_8055_(check).m_280296_() &&
                this.m_9236_().m_8055_(check.m_7494_()).m_60795_()) {
                return check.m_7494_();
            }
        }
        
        return null;
    }
    
    /**
     * A gaze stops mining at once and clears the current block and tick count, so digging later
     * starts that block from zero.
     */
    private void handleMining(Player player) {
        if (isPlayerLookingAt(player)) {
            startStaring(player);
            isMining = false;
            currentMiningBlock = null;
            miningTicks = 0;
            this.m_21573_().m_26573_();
            this.m_20256_(Vec3.f_82478_);
            return;
        }
        
        if (currentMiningBlock == null) {
            findNextMiningBlock();
        }
        
        // Each block takes 30 ticks. The arm swings every 4 ticks (7 times, at ticks 4 to 28) and
        // a sound plays every 8. At tick 30 the block is broken with m_46961_(…, false), unless it
        // has already become air.
        if (currentMiningBlock != null) {
            this.m_21573_().m_26573_();
            this.m_20256_(Vec3.f_82478_);
            lookAtBlock(currentMiningBlock);
            miningTicks++;
            
            if (miningTicks % 4 == 0) {
                this.m_21011_(InteractionHand.MAIN_HAND, true);
            }
            
            if (miningTicks % 8 == 0) {
                this.m_5496_(SoundEvents.f_12446_, 0.5f, 1.0f);
            }
            
            if (miningTicks >= 30) {
                BlockState state = this.m_9236_().m_8055_(currentMiningBlock);
                if (!state.m_60795_()) {
                    this.m_9236_().m_46961_(currentMiningBlock, false);
                    this.m_5496_(SoundEvents.f_12442_, 1.0f, 1.0f);
                    this.m_21011_(InteractionHand.MAIN_HAND, true);
                }
                
                miningTicks = 0;
                currentMiningBlock = null;
                // After a block breaks, or when nothing is left to dig within 3 blocks, the entity
                // tries to step one block forward along the tunnel.
                checkAndMoveForward();
            }
        } else {
            checkAndMoveForward();
        }
    }
    
    /**
     * Moves only when both the feet and head blocks ahead are air. If navigation returns no path
     * or reports done, a counter rises, and after 30 such calls the entity is pushed directly. A
     * blocked block ahead resets the counter, because findNextMiningBlock will target it next.
     */
    private void checkAndMoveForward() {
        if (miningDirection == null) return;

        BlockPos aheadFeet = this.m_20183_().m_5484_(miningDirection, 1);
        BlockPos aheadHead = aheadFeet.m_7494_();
        boolean feetAirUnderMe = this.m_9236_().m_8055_(aheadFeet).m_60795_();
        boolean headAirUnderMe = this.m_9236_().m_8055_(aheadHead).m_60795_();

        if (feetAirUnderMe && headAirUnderMe) {
            BlockPos moveTarget = aheadFeet;
            this.m_21573_().m_26519_(moveTarget.m_123341_() + 0.5D, moveTarget.m_123342_(), moveTarget.m_123343_() + 0.5D, 0.8D);
            if (this.m_21573_().m_26570_() != null && !this.m_21573_().m_26571_()) {
                miningStuckTicks = 0;
            } else {
                miningStuckTicks++;
                if (miningStuckTicks >= MINING_STUCK_TIMEOUT) {
                    // Pathfinding gave up: push straight into the tunnel
                    Vec3 directDir = new Vec3(miningDirection.m_122429_(), 0, miningDirection.m_122431_()).m_82541_();
                    // The direct push keeps the current vertical velocity, so gravity still
                    // applies, and m_6478_ moves the entity right away instead of waiting for the
                    // next movement tick.
                    Vec3 directMotion = new Vec3(directDir.f_82479_ * MINING_DIRECT_SPEED, this.m_20184_().f_82480_, directDir.f_82481_ * MINING_DIRECT_SPEED);
                    this.m_20256_(directMotion);
                    this.m_6478_(MoverType.SELF, this.m_20184_());
                    miningStuckTicks = 0;
                }
            }
        } else {
            miningStuckTicks = 0;
        }
    }

    /**
     * Clears the mining and fleeing flags so that only staring runs from the next tick on. The
     * despawn boost applies once per entity. Example: with 400 ticks left at the first stare, the
     * timer jumps to 4800; a later stare does not change it.
     */
    private void startStaring(Player player) {
        isStaring = true;
        stareTarget = player;
        stareTicks = 0;
        isMining = false;
        isFleeing = false;
        this.m_21573_().m_26573_();
        this.m_20256_(Vec3.f_82478_);
        lookAtEntity(player);
        
        if (!wasDetected) {
            despawnTimer = DETECTED_DESPAWN_TIME;
            wasDetected = true;
        }
    }
    
    /**
     * Resets every flee counter, including the neck-snap trigger, so a second flee is not affected
     * by the first. The new yaw faces away from the player and is skipped when the player stands
     * at the same spot.
     */
    private void startFleeing(Player player) {
        isFleeing = true;
        neckSnapTriggeredThisFlee = false;
        fleeTicks = 0;
        fleeTarget = null;
        outOfSightTicks = 0;
        lastFleePos = null;
        fleeStuckTicks = 0;
        fleeRepathCooldown = 0;
        this.m_6858_(true);
        
        Vec3 directionFromPlayer = this.m_20182_().m_82546_(player.m_20182_());
        if (directionFromPlayer.m_82556_() > 0.01) {
            directionFromPlayer = directionFromPlayer.m_82541_();
            float yaw = (float) (Mth.m_14136_(-directionFromPlayer.f_82479_, directionFromPlayer.f_82481_) * (180.0 / Math.PI));
            this.m_146922_(yaw);
            this.m_5616_(yaw);
            this.f_20883_ = yaw;
        }
    }
    
    /**
     * Clearing currentMiningBlock makes the next handleMining call choose a block from the
     * entity's current position.
     */
    private void startMining() {
        isMining = true;
        miningTicks = 0;
        currentMiningBlock = null;
    }

    /**
     * Places one block every 6 ticks into a column two blocks ahead along the facing from yaw,
     * rising by blocksPlaced. With the timer starting at 0, placements happen at ticks 6, 12 and
     * 18, and m_146870_ is called at tick 24.
     */
    private void handleBlockPlacement() {
        this.m_21573_().m_26573_();
        this.m_20256_(Vec3.f_82478_);
        
        blockPlacementTimer++;
        
        if (blockPlacementTimer >= 6) {
            if (blocksPlaced < 3) {
                BlockState block = getMatchingBlockType();
                BlockPos supportPos = this.m_20183_().m_5484_(Direction.m_122364_(this.m_146908_()), 2);
                BlockPos placePos = supportPos.m_7918_(0, blocksPlaced, 0);
                
                // Occupied positions are skipped but still counted, so the column can end up with
                // gaps and the sequence always finishes after three steps.
                if (this.m_9236_().m_8055_(placePos).m_60795_()) {
                    this.m_9236_().m_7731_(placePos, block, 3);
                    this.m_5496_(SoundEvents.f_12447_, 1.0f, 1.0f);
                    this.m_21011_(InteractionHand.MAIN_HAND, true);
                }
                
                blocksPlaced++;
                blockPlacementTimer = 0;
            } else {
                this.m_146870_();
            }
        }
    }
    
    /**
     * Clears every other state flag, so m_8107_'s placement branch is the only behaviour from the
     * next tick on. The player argument is not used.
     */
    private void buildWallAndHide(Player player) {
        isPlacingBlocks = true;
        blockPlacementTimer = 0;
        blocksPlaced = 0;
        isStaring = false;
        isFleeing = false;
        isMining = false;
    }
    
    /**
     * Of all candidate wall blocks in range, the one closest by m_123331_ wins. The strict
     * comparison keeps the earliest block found when distances are equal. Returns null when none
     * are in range.
     */
    private BlockPos findNearestWall() {
        BlockPos center = this.m_20183_();
        BlockPos nearestWall = null;
        double nearestDistance = Double.MAX_VALUE;
        
        for (int x = (int)-WALL_SEARCH_RADIUS; x <= (int)WALL_SEARCH_RADIUS; x++) {
            for (int z = (int)-WALL_SEARCH_RADIUS; z <= (int)WALL_SEARCH_RADIUS; z++) {
                for (int y = -3; y <= 3; y++) {
                    BlockPos checkPos = center.m_7918_(x, y, z);

                    if (isWallPosition(checkPos)) {
                        double distance = center.m_123331_(checkPos);
                        if (distance < nearestDistance) {
                            nearestDistance = distance;
                            nearestWall = checkPos;
                        }
                    }
                }
            }
        }
        
        return nearestWall;
    }

    /**
     * Returns the first horizontal neighbour, in Direction.Plane.HORIZONTAL order, that is air
     * with a block satisfying m_280296_ below it. A wall with no such neighbour yields null.
     */
    private BlockPos findApproachPosForWall(BlockPos wallPos) {
        for (Direction horizontal : Direction.Plane.HORIZONTAL) {
            BlockPos candidate = wallPos.m_121945_(horizontal);
            if (!this.m_9236_().m_8055_(candidate).m_60795_()) {
                continue;
            }
            if (!this.m_9236_().m_8055_(candidate.m_7495_()).m_280296_()) {
                continue;
            }
            return candidate;
        }
        return null;
    }
    
    /**
     * A wall block is any non-air block with a non-negative m_60800_ value that has at least one
     * horizontal neighbour that is air.
     */
    private boolean isWallPosition(BlockPos pos) {
        BlockState state = this.m_9236_().m_8055_(pos);
        
        if (state.m_60795_() || state.m_60800_(this.m_9236_(), pos) < 0) {
            return false;
        }
        
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos neighbour = pos.m_121945_(dir);
            if (this.m_9236_().m_8055_(neighbour).m_60795_()) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * The first horizontal side that is air or holds the entity decides the result, and m_122424_
     * of that side becomes miningDirection. Later digging steps go that way from the entity's
     * position.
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
     * Writes the same yaw into all three rotation fields, as lookAtEntity does.
     */
    private void faceDirection(Direction dir) {
        float yaw = dir.m_122435_();
        this.m_146922_(yaw);
        this.m_5616_(yaw);
        this.f_20883_ = yaw;
    }
    
    /**
     * Checks the feet block, then the head block, at 1, 2 and 3 blocks ahead, which digs a
     * two-high tunnel. Blocks with a negative m_60800_ value are skipped. When all six positions
     * are air or skipped, the current block stays null.
     */
    private void findNextMiningBlock() {
        if (miningDirection == null) return;
        
        for (int dist = 1; dist <= 3; dist++) {
            BlockPos forward = this.m_20183_().m_5484_(miningDirection, dist);
            BlockPos[] targets = {forward, forward.m_7494_()};
            for (BlockPos target : targets) {
                BlockState state = this.m_9236_().m_8055_(target);
                if (!state.m_60795_() && state.m_60800_(this.m_9236_(), target) >= 0) {
                    currentMiningBlock = target;
                    miningTicks = 0;
                    return;
                }
            }
        }
        
        currentMiningBlock = null;
    }
    
    /**
     * The floor block decides first; if it matches neither check, a 5 × 3 × 5 box around the
     * entity is searched for Blocks.f_152550_. When nothing matches, Blocks.f_50069_ is the
     * default.
     */
    private BlockState getMatchingBlockType() {
        BlockPos floorPos = this.m_20183_().m_7495_();
        BlockState floor = this.m_9236_().m_8055_(floorPos);
        
        if (floor.m_204336_(BlockTags.f_144267_) || floor.m_60713_(Blocks.f_152550_)) {
            return Blocks.f_152550_.m_49966_();
        } else if (floor.m_60713_(Blocks.f_50069_) || floor.m_204336_(BlockTags.f_144266_)) {
            return Blocks.f_50069_.m_49966_();
        }
        
        for (BlockPos checkPos : BlockPos.m_121940_(
            this.m_20183_().m_7918_(-2, -1, -2),
            this.m_20183_().m_7918_(2, 1, 2)
        )) {
            BlockState state = this.m_9236_().m_8055_(checkPos);
            if (state.m_60713_(Blocks.f_152550_)) {
                return Blocks.f_152550_.m_49966_();
            }
        }
        
        return Blocks.f_50069_.m_49966_();
    }
    
    /**
     * Tries 20 random points on a ring 15 to 20 blocks from the player. Points in front of the
     * player's view are rejected. If every attempt fails, the entity stays where it is until the
     * next 100-tick check.
     */
    private void teleportNearPlayer(Player player) {
        Vec3 playerLook = player.m_20154_().m_82541_();
        
        for (int attempt = 0; attempt < 20; attempt++) {
            double angle = this.f_19796_.m_188500_() * Math.PI * 2.0;
            double distance = 15.0 + this.f_19796_.m_188500_() * 5.0;
            
            double offsetX = Math.cos(angle) * distance;
            double offsetZ = Math.sin(angle) * distance;
            
            BlockPos targetPos = player.m_20183_().m_7918_((int)offsetX, 0, (int)offsetZ);
            
            // The direction is taken from the player's eye to the corner of the candidate block,
            // and the candidate still at the player's feet height.
            Vec3 entityDirection = Vec3.m_82539_(targetPos).m_82546_(player.m_146892_()).m_82541_();
            double dot = playerLook.m_82526_(entityDirection);
            double maxAngle = Math.toRadians(DETECTION_FOV);
            double dotMin = Math.cos(maxAngle);
            
            // Skip spots inside the player's field of view
            if (dot > dotMin) {
                continue;
            }
            
            // Scans from 5 above to 5 below for a solid block with air directly above it, and
            // places the entity on top of it. Only one block of air is checked at that spot.
            for (int dy = 5; dy >= -5; dy--) {
                BlockPos checkPos = targetPos.m_7918_(0, dy, 0);
                BlockState groundState = this.m_9236_().m_8055_(checkPos);
                BlockState airState = this.m_9236_().m_8055_(checkPos.m_7494_());
                
                if (groundState.m_280296_() && airState.m_60795_()) {
                    this.m_6021_(checkPos.m_123341_() + 0.5, checkPos.m_123342_() + 1, checkPos.m_123343_() + 0.5);
                    
                    // A cave teleport discards the current wall and mining state, so handleIdle
                    // searches for a wall from the new spot.
                    if (isInCave()) {
                        this.needsToFindWall = true;
                        this.atWall = false;
                        this.isMining = false;
                    }
                    return;
                }
            }
        }
    }

    
    /**
     * Works out the angle between the player's look vector and the eye-to-eye direction, then also
     * requires m_142582_. Example: a dot product of 0.5 gives 60 degrees, which is inside 70; 0.2
     * gives about 78 degrees, which is outside. When the two eyes coincide, only m_142582_
     * decides.
     */
    private boolean isPlayerLookingAt(Player player) {
        Vec3 playerLook = player.m_20154_();
        Vec3 entityPos = this.m_146892_();
        Vec3 playerPos = player.m_146892_();
        
        Vec3 directionToEntity = entityPos.m_82546_(playerPos);
        double distance = directionToEntity.m_82553_();
        if (distance < 1.0E-6) {
            return player.m_142582_(this);
        }
        directionToEntity = directionToEntity.m_82490_(1.0 / distance);
        double dot = playerLook.m_82541_().m_82526_(directionToEntity);
        double angle = Math.toDegrees(Math.acos(Mth.m_14008_(dot, -1.0, 1.0)));
        
        return angle <= DETECTION_FOV && player.m_142582_(this);
    }

    /**
     * Casts three rays from the player's eye to this entity's head, middle and lower fifth, using
     * VISUAL block shapes and ignoring fluids. Any ray that misses counts as seen. There is no
     * angle check, so a player facing away still counts as seeing the entity.
     */
    private boolean canPlayerSeeMe(Player player) {
        Vec3 eye = player.m_146892_();
        Vec3 head = this.m_146892_();
        Vec3 middle = this.m_20182_().m_82520_(0, this.m_20206_() * 0.5, 0);
        Vec3 lower = this.m_20182_().m_82520_(0, this.m_20206_() * 0.2, 0);

        Vec3[] targets = new Vec3[] { head, middle, lower };
        for (Vec3 target : targets) {
            HitResult hit = this.m_9236_().m_45547_(new ClipContext(
                eye,
                target,
                ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE,
                player
            ));
            if (hit.m_6662_() == HitResult.Type.MISS) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Turns the entity toward the target's eye using yaw from (-dx, dz) and pitch from the height
     * difference. f_20883_ is set too, so the body turns along with the head.
     */
    private void lookAtEntity(Entity target) {
        double dx = target.m_146892_().f_82479_ - this.m_146892_().f_82479_;
        double dy = target.m_146892_().f_82480_ - this.m_146892_().f_82480_;
        double dz = target.m_146892_().f_82481_ - this.m_146892_().f_82481_;
        
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Mth.m_14136_(-dx, dz) * (180.0 / Math.PI));
        float pitch = (float) (-(Mth.m_14136_(dy, horizontalDistance) * (180.0 / Math.PI)));
        
        this.m_5616_(yaw);
        this.f_20883_ = yaw;
        this.m_146922_(yaw);
        this.m_146926_(pitch);
    }
    
    /**
     * Same calculation aimed at the block's centre. Unlike lookAtEntity, it leaves f_20883_
     * unchanged.
     */
    private void lookAtBlock(BlockPos pos) {
        Vec3 targetPos = Vec3.m_82512_(pos);
        Vec3 eyePos = this.m_146892_();
        
        double dx = targetPos.f_82479_ - eyePos.f_82479_;
        double dy = targetPos.f_82480_ - eyePos.f_82480_;
        double dz = targetPos.f_82481_ - eyePos.f_82481_;
        
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        
        float yaw = (float) (Mth.m_14136_(-dx, dz) * (180.0 / Math.PI));
        float pitch = (float) (-(Mth.m_14136_(dy, horizontalDistance) * (180.0 / Math.PI)));
        
        this.m_5616_(yaw);
        this.m_146922_(yaw);
        this.m_146926_(pitch);
    }
    
    /**
     * Searches a 64-block radius around the entity with m_45924_, passing false as its last
     * argument. On a level that is not a ServerLevel, it returns null, which m_8107_ treats as no
     * player nearby.
     */
    @Nullable
    private Player findNearestPlayer() {
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            return serverLevel.m_45924_(
                this.m_20185_(),
                this.m_20186_(),
                this.m_20189_(),
                64.0,
                false
            );
        }
        return null;
    }
    
    /**
     * Runs the superclass damage logic first. Only when it returns true and f_46443_ is false do
     * the controller hook (for the stayed mode) and the hurt sound run.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean result = super.m_6469_(source, amount);
        
        if (result && !this.m_9236_().f_46443_) {
            if (this.getPersistentData().m_128471_("alexhorror_the_one_who_stayed")) {
                TheOneWhoStayedController.onEntityHurt(this, source, amount);
            }
            this.m_5496_(SoundEvents.f_12323_, 1.0f, 1.0f);
        }
        
        return result;
    }
    
    /**
     * In the stayed mode, a true result from TheOneWhoStayedController.onEntityDeath leads to
     * m_146870_ and skips the superclass logic and drops. Otherwise, once f_20919_ equals 1, the
     * entity spawns 3 + m_188503_(5) experience and, in a cave, drops Items.f_42385_.
     */
    @Override
    protected void m_6153_() {
        if (!this.m_9236_().f_46443_ && this.getPersistentData().m_128471_("alexhorror_the_one_who_stayed")) {
            if (TheOneWhoStayedController.onEntityDeath(this)) {
                this.m_146870_();
                return;
            }
        }
        super.m_6153_();
        if (!this.m_9236_().f_46443_ && this.f_20919_ == 1) {
            int xp = 3 + this.f_19796_.m_188503_(5);
            ExperienceOrb.m_147082_((ServerLevel) this.m_9236_(), this.m_20182_(), xp);
            if (isInCave()) {
                this.m_19998_(Items.f_42385_);
            }
        }
    }
    
    /**
     * Saves identity, cave flag, eye state and placement progress. Skin keys are written only when
     * non-empty. Staring, fleeing, mining and despawnTimer are not saved, so a reloaded entity
     * starts idle unless it was placing blocks.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("PlayerName", getPlayerName());
        this.getPlayerUUID().ifPresent(uuid -> tag.m_128362_("PlayerUUID", uuid));
        tag.m_128379_("IsSlim", isSlimModel());
        tag.m_128379_("InCave", isInCave());
        tag.m_128379_("WhiteEyesRevealed", hasWhiteEyesRevealed());
        tag.m_128359_("WhiteEyesMode", whiteEyesOverlayMode().serializedName());
        if (!this.getSkinTextureValue().isEmpty()) {
            tag.m_128359_("SkinTextureValue", this.getSkinTextureValue());
        }
        if (!this.getSkinTextureSignature().isEmpty()) {
            tag.m_128359_("SkinTextureSignature", this.getSkinTextureSignature());
        }
        tag.m_128379_("IsPlacingBlocks", isPlacingBlocks);
        tag.m_128405_("BlockPlacementTimer", blockPlacementTimer);
        tag.m_128405_("BlocksPlaced", blocksPlaced);
    }
    
    /**
     * Rebuilds identity through setPlayerData, using the offline UUID when only a name was saved.
     * If there is neither a UUID nor a name, the profile stays null until getPlayerProfile can
     * build one.
     */
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        String playerName = tag.m_128461_("PlayerName");
        UUID playerUUID = tag.m_128403_("PlayerUUID") ? tag.m_128342_("PlayerUUID") : null;
        boolean isSlim = tag.m_128471_("IsSlim");
        String skinTextureValue = tag.m_128441_("SkinTextureValue") ? tag.m_128461_("SkinTextureValue") : null;
        String skinTextureSignature = tag.m_128441_("SkinTextureSignature") ? tag.m_128461_("SkinTextureSignature") : null;

        if (playerUUID != null) {
            this.setPlayerData(playerName, playerUUID, isSlim, skinTextureValue, skinTextureSignature);
        } else if (playerName != null && !playerName.isEmpty()) {
            this.setPlayerData(playerName, offlineUUIDForName(playerName), isSlim, skinTextureValue, skinTextureSignature);
        }

        // setInCave also re-equips the hand item and re-arms the wall search. The eye setters only
        // take effect when f_46443_ is false.
        this.setInCave(tag.m_128471_("InCave"));
        this.setWhiteEyesRevealed(tag.m_128471_("WhiteEyesRevealed"));
        this.setWhiteEyesOverlayMode(WhiteEyesOverlayMode.parse(tag.m_128461_("WhiteEyesMode")));
        this.isPlacingBlocks = tag.m_128471_("IsPlacingBlocks");
        this.blockPlacementTimer = tag.m_128451_("BlockPlacementTimer");
        this.blocksPlaced = tag.m_128451_("BlocksPlaced");
    }
    
    /**
     * Starts from Mob.m_21552_ and sets three attributes, one of them to BASE_SPEED (0.25). This
     * is the speed the navigation multipliers of 0.8, 1.0 and 1.3 scale.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
            .m_22268_(Attributes.f_22276_, 20.0)
            .m_22268_(Attributes.f_22279_, BASE_SPEED)
            .m_22268_(Attributes.f_22278_, 0.0);
    }
    
    /**
     * The same sound event also plays directly from m_6469_, so a successful hit can produce both.
     */
    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12323_;
    }
    
    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12322_;
    }

    /**
     * Fixed answers to the emf$ queries; all of them return true.
     */
    public boolean emf$isAnimationSuppressed() {
        return true;
    }

    public boolean emf$isModelSuppressed() {
        return true;
    }

    /**
     * Both setters ignore their argument, so the suppression queries above keep returning true.
     */
    public void emf$setAnimationSuppressed(boolean suppressed) {}

    public void emf$setModelSuppressed(boolean suppressed) {}

    public boolean emf$preventModelOverrides() {
        return true;
    }
}
