/*
 * A player-shaped entity stands still near the nearest player, faces them, and waits until that
 * player looks at it. It then plays a sound, stares for a few ticks, glides along a configured
 * direction to a spot that opaque blocks hide from the player, and removes itself. m_8107_ drives
 * a three-state machine (IDLE, STARING, SLIDING) through the handle methods, and every exit path
 * ends in m_146870_. Before the first tick, callers must supply a slide direction and a positive
 * distance, because handleIdle removes an entity that lacks either. Player identity and skin
 * travel as synced data and are also written to and read from a CompoundTag.
 */
package com.example.alexhorror.entity;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.FakePlayerStalkerController;
import com.example.alexhorror.registry.ModSounds;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FakePlayerStalkerEntity extends PathfinderMob {

    /**
     * Casts a collider ray that ignores fluids and reports true only when it hits no block at all;
     * unlike hasOpaqueOccluderBetween, it does not judge what kind of block was hit.
     */
    private boolean hasLineOfSight(Vec3 from, Vec3 to) {
        HitResult result = this.m_9236_()
                .m_45547_(new ClipContext(
                        from, to,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE,
                        this
                ));
        return result.m_6662_() == HitResult.Type.MISS;
    }
    private static final Logger LOGGER = LoggerFactory.getLogger(FakePlayerStalkerEntity.class);

    // Detection constants
    private static final double DETECTION_FOV = 70.0;
    /**
     * handleStaring counts up from 0, so the fifth staring call starts the slide.
     */
    private static final int STARE_DURATION_TICKS = 5;
    /**
     * handleSliding divides slideTicks by this to get interpolation progress; the safety limit is
     * this value plus 20.
     */
    private static final int SLIDE_DURATION_TICKS = 35; // 1.75 seconds
    private static final int DESPAWN_TIMER = 6000; // 5 minutes
    /**
     * Step length for the forward search in findFirstFullyHiddenAnchor. Together with
     * MAX_HIDE_EXTENSION it gives about 32 candidates past the base point, from 0.025 up to about
     * 0.8 blocks.
     */
    private static final double HIDE_SEARCH_STEP = 0.025;
    private static final double MAX_HIDE_EXTENSION = 0.8;
    /**
     * The outer sample columns lie 0.42 to each side of the anchor, across the slide direction;
     * the inner ones lie at half that, 0.21.
     */
    private static final double OCCLUSION_HALF_WIDTH = 0.42;

    // Synced data accessors
    private static final EntityDataAccessor<String> DATA_PLAYER_NAME =
            SynchedEntityData.m_135353_(FakePlayerStalkerEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Optional<UUID>> DATA_PLAYER_UUID =
            SynchedEntityData.m_135353_(FakePlayerStalkerEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Boolean> DATA_IS_SLIM =
            SynchedEntityData.m_135353_(FakePlayerStalkerEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Only setUseAlexSkin and loading change this flag; setPlayerData leaves it as it is.
     */
    private static final EntityDataAccessor<Boolean> DATA_USE_ALEX_SKIN =
            SynchedEntityData.m_135353_(FakePlayerStalkerEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<String> DATA_SKIN_TEXTURE_VALUE =
            SynchedEntityData.m_135353_(FakePlayerStalkerEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_SKIN_TEXTURE_SIGNATURE =
            SynchedEntityData.m_135353_(FakePlayerStalkerEntity.class, EntityDataSerializers.f_135030_);

    // Game profile for rendering
    private GameProfile playerProfile;

    // Direction of the hiding slide
    private Vec3 slideDirection = null;
    /**
     * startSliding overwrites this with the real start-to-end length whenever a hidden end point
     * is found.
     */
    private double slideDistance = 1.5; // Distance between hiding spots

    // Instance state tracking
    private enum StalkerState {
        IDLE,
        STARING,
        SLIDING
    }

    /**
     * Only these state fields, plus the slide settings, go into the saved tag. despawnTimer and
     * idleTicks are not written, so a loaded entity restarts both counts.
     */
    private StalkerState currentState = StalkerState.IDLE;
    private int stareTicks = 0;
    private boolean isSliding = false;
    private int slideTicks = 0;
    private Vec3 slideStartPos = null;
    private Vec3 slideEndPos = null;
    private Vec3 slideAnchorPos = null;
    private int failedHideAttempts = 0;
    private int despawnTimer = DESPAWN_TIMER;
    private int idleTicks = 0;

    public FakePlayerStalkerEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_21530_();
        this.m_20242_(false);
        this.m_20331_(true);
    }

    /**
     * Every accessor needs a default here before setPlayerData or the getters touch it.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_PLAYER_NAME, "");
        this.f_19804_.m_135372_(DATA_PLAYER_UUID, Optional.empty());
        this.f_19804_.m_135372_(DATA_IS_SLIM, false);
        this.f_19804_.m_135372_(DATA_USE_ALEX_SKIN, false);
        this.f_19804_.m_135372_(DATA_SKIN_TEXTURE_VALUE, "");
        this.f_19804_.m_135372_(DATA_SKIN_TEXTURE_SIGNATURE, "");
    }

    /**
     * With no goals, the entity moves only when handleSliding sets its position directly.
     */
    @Override
    protected void m_8099_() {
        // No goals needed - we control movement manually
    }

    /**
     * Rejects damage of every amount from every source; m_6673_ below also answers true for every
     * source.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Always invulnerable
        return false;
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        return true;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected void m_7324_(Entity entity) {
        // Don't push anything
    }

    @Override
    protected void m_6138_() {
        // Don't push entities
    }

    @Override
    public boolean m_20068_() {
        return super.m_20068_();
    }

    @Override
    public boolean m_5825_() {
        return true;
    }

    @Override
    protected void m_20101_() {
    }

    /**
     * UUID.nameUUIDFromBytes gives a type-3 MD5 UUID, so the same name always yields the same
     * UUID, for example across a save and load.
     */
    private static UUID offlineUUIDForName(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public void setPlayerData(String name, UUID uuid, boolean isSlim) {
        setPlayerData(name, uuid, isSlim, null, null);
    }

    /**
     * The synced values must be written before applySkinProperties runs, since it reads the
     * texture from synced data rather than from the arguments. A null name becomes "" and a null
     * UUID is derived from that name. Null texture strings are stored as "", which adds no
     * textures property.
     */
    public void setPlayerData(String name, UUID uuid, boolean isSlim, String skinTextureValue, String skinTextureSignature) {
        if (name == null) {
            name = "";
        }
        if (uuid == null) {
            // Fallback for skin loading: derive stable offline UUID from name.
            uuid = offlineUUIDForName(name);
            AlexHorrorMod.LOGGER.debug("[FakePlayer] skin fallback to offline UUID for {}", name);
        }

        this.f_19804_.m_135381_(DATA_PLAYER_NAME, name);
        this.f_19804_.m_135381_(DATA_PLAYER_UUID, Optional.of(uuid));
        this.f_19804_.m_135381_(DATA_IS_SLIM, isSlim);
        this.f_19804_.m_135381_(DATA_SKIN_TEXTURE_VALUE, skinTextureValue != null ? skinTextureValue : "");
        this.f_19804_.m_135381_(DATA_SKIN_TEXTURE_SIGNATURE, skinTextureSignature != null ? skinTextureSignature : "");
        this.playerProfile = new GameProfile(uuid, name);
        applySkinProperties(this.playerProfile);

        this.m_20340_(false);
    }

    /**
     * Derives the UUID from the name alone and leaves both texture strings null.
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

    /**
     * The argument must not be null. It is stored at unit length, so the 0.10 glide in
     * handleSliding and the occlusion width in isFullyHiddenFromPlayerAt keep their sizes.
     */
    public void setSlideDirection(Vec3 direction) {
        this.slideDirection = direction.m_82541_();
    }

    /**
     * A value of zero or less makes the next handleIdle call remove the entity.
     */
    public void setSlideDistance(double distance) {
        this.slideDistance = distance;
    }

    /**
     * Sets the tracked standing spot from which sliding should anchor.
     */
    public void setSlideAnchor(Vec3 anchor) {
        // startSliding moves the entity onto this point before computing the slide, so the glide
        // always begins here rather than wherever the entity now stands.
        this.slideAnchorPos = anchor;
    }


    public Vec3 getSlideDirection() {
        return slideDirection;
    }

    public double getSlideDistance() {
        return slideDistance;
    }

    public String getPlayerName() {
        return this.f_19804_.m_135370_(DATA_PLAYER_NAME);
    }

    public Optional<UUID> getPlayerUUID() {
        return this.f_19804_.m_135370_(DATA_PLAYER_UUID);
    }

    public boolean isSlimModel() {
        return this.f_19804_.m_135370_(DATA_IS_SLIM);
    }

    public void setUseAlexSkin(boolean useAlexSkin) {
        this.f_19804_.m_135381_(DATA_USE_ALEX_SKIN, useAlexSkin);
    }

    public boolean useAlexSkin() {
        return this.f_19804_.m_135370_(DATA_USE_ALEX_SKIN);
    }

    /**
     * Returns the cached profile if one exists. Otherwise it builds one only when both a UUID and
     * a non-empty name are synced, and returns null until then, so callers must handle null. Once
     * built, it is kept; only setPlayerData replaces it.
     */
    @Nullable
    public GameProfile getPlayerProfile() {
        if (playerProfile != null) {
            return playerProfile;
        }

        Optional<UUID> optUuid = getPlayerUUID();
        String name = getPlayerName();
        if (optUuid.isEmpty() || name == null || name.isEmpty()) {
            return null;
        }

        playerProfile = new GameProfile(optUuid.get(), name);
        applySkinProperties(playerProfile);
        return playerProfile;
    }

    /**
     * Removes any existing "textures" entries and puts back a single one from the synced value,
     * signed only when the signature is non-empty. An empty value returns early and leaves any
     * existing entries in place.
     */
    private void applySkinProperties(GameProfile profile) {
        if (profile == null) {
            return;
        }

        String value = getSkinTextureValue();
        if (value == null || value.isEmpty()) {
            return;
        }

        String signature = getSkinTextureSignature();
        profile.getProperties().removeAll("textures");

        if (signature != null && !signature.isEmpty()) {
            profile.getProperties().put("textures", new Property("textures", value, signature));
        } else {
            profile.getProperties().put("textures", new Property("textures", value));
        }
    }

    /**
     * Returns true if the stalker is currently in sliding state.
     */
    public boolean isSlidingActive() {
        return currentState == StalkerState.SLIDING;
    }

    /**
     * Returns true if the stalker is currently staring at the player.
     */
    public boolean isStaring() {
        return currentState == StalkerState.STARING;
    }

    /**
     * Runs the countdown before the player search, so after 6000 calls the entity is removed
     * whatever its state. The next check removes it at once if no player is within 64 blocks.
     */
    @Override
    public void m_8107_() {
        super.m_8107_();

        if (this.m_9236_().f_46443_) {
            return;
        }

        // Despawn timer
        despawnTimer--;
        if (despawnTimer <= 0) {
            this.m_146870_();
            return;
        }

        // Find nearest player
        Player nearestPlayer = this.m_9236_().m_45930_(this, 64.0);
        if (nearestPlayer == null) {
            this.m_146870_();
            return;
        }

        // State machine
        switch (currentState) {
            case IDLE:
                handleIdle(nearestPlayer);
                break;
            case STARING:
                handleStaring(nearestPlayer);
                break;
            case SLIDING:
                handleSliding(nearestPlayer);
                break;
        }
    }

    /**
     * Removes an entity that was never given a direction and distance. Otherwise it holds
     * position, and the relocation test runs before the look test, so a player who is too near or
     * too far triggers a fresh spawn rather than a stare.
     */
    private void handleIdle(Player player) {
        // Stand still, don't move
        idleTicks++;
        this.f_19794_ = false;
        if (slideDirection == null || slideDistance <= 0) {
            this.m_146870_();
            return;
        }

        this.m_21573_().m_26573_();
        this.m_20256_(Vec3.f_82478_);

        // Look at player
        lookAtEntity(player);

        // triggerRelocation does nothing outside a server level; this method still returns, and
        // the entity stays idle for the next call.
        if (shouldRelocate(player)) {
            triggerRelocation(player);
            return;
        }

        // Check if player is looking at us
        if (isPlayerLookingAt(player)) {
            startStaring();
        }

        // Timeout: if we've been idle too long without detection, despawn
        if (idleTicks > 1200) { // 1 minute
            this.m_146870_();
        }
    }

    /**
     * Keeps the entity frozen and facing the player; distance is not checked again during the
     * stare, so it always leads on to sliding.
     */
    private void handleStaring(Player player) {
        stareTicks++;
        this.f_19794_ = false;
        this.m_21573_().m_26573_();
        this.m_20256_(Vec3.f_82478_);

        // Keep looking at player
        lookAtEntity(player);

        // After short stare, begin relocation/hide
        if (stareTicks >= STARE_DURATION_TICKS) {
            startSliding();
        }
    }

    /**
     * Moves the entity by setting its position directly each call, with no velocity.
     */
    private void handleSliding(Player player) {
        slideTicks++;
        this.m_21573_().m_26573_();
        this.m_20242_(true);
        this.f_19794_ = true;

        // Safety timeout
        if (slideTicks > (SLIDE_DURATION_TICKS + 20)) {
            this.m_146870_();
            return;
        }

        // Slide positions are not saved, so a reloaded sliding entity has none
        if (slideStartPos == null || slideEndPos == null) {
            this.m_146870_();
            return;
        }

        // Smooth movement with eased interpolation
        float progress = Math.min(1.0f, slideTicks / (float)SLIDE_DURATION_TICKS);

        // Ease out cubic: 1 - (1-t)^3
        // This makes movement fast at start, slow at end
        float eased = 1.0f - (float)Math.pow(1.0f - progress, 3.0);

        Vec3 currentPos = slideStartPos.m_82549_(
                slideEndPos.m_82546_(slideStartPos).m_82490_(eased)
        );

        // Keep gliding forward a bit after reaching anchor so we can fully clear cover.
        if (slideTicks >= SLIDE_DURATION_TICKS && slideDirection != null) {
            // slideDirection has unit length, so this adds 0.10 blocks along it.
            currentPos = currentPos.m_82549_(slideDirection.m_82490_(0.10));
        }

        this.m_6034_(currentPos.f_82479_, currentPos.f_82480_, currentPos.f_82481_);

        // Keep looking at player
        lookAtEntity(player);

        // Force hide completion quickly once the glide allowance has been consumed.
        if (slideTicks >= SLIDE_DURATION_TICKS) {
            // At tick 35 the glide ends, and finishSliding settles and removes the entity on this
            // same call.
            finishSliding();
        }
    }

    /**
     * Called once per IDLE-to-STARING change, so the sound plays once per detection and not on
     * every staring tick.
     */
    private void startStaring() {
        currentState = StalkerState.STARING;
        stareTicks = 0;
        idleTicks = 0;

        if (!this.m_9236_().f_46443_ && this.m_9236_() instanceof ServerLevel serverLevel) {
            // Play the detection sound to every player within 64 blocks.
            LOGGER.info("PLAYING FAKE_PLAYER_STALKER_NOTICED SOUND at position {}", this.m_20183_());
            // Compares squared distance with 64 * 64 = 4096 to avoid a square root per player.
            List<ServerPlayer> nearbyPlayers = serverLevel.m_8795_(
                    player -> player.m_20280_(this) < 64 * 64
            );
            for (ServerPlayer player : nearbyPlayers) {
                player.m_6330_(
                        ModSounds.FAKE_PLAYER_STALKER_NOTICED.get(),
                        SoundSource.HOSTILE,
                        2.0f,
                        1.0f
                );
            }
        }
    }

    /**
     * Example: a start of (10,64,10), direction (1,0,0) and distance 1.5 give a base end of
     * (11.5,64,10). The search then tries points up to about (12.3,64,10). If one is hidden, say
     * (11.7,64,10), slideDistance becomes 1.7.
     */
    private void startSliding() {
        if (slideDirection == null) {
            this.m_146870_();
            return;
        }

        currentState = StalkerState.SLIDING;
        isSliding = true;
        slideTicks = 0;

        // Slide from the tracked anchor position if one is set.
        slideStartPos = (slideAnchorPos != null) ? slideAnchorPos : this.m_20182_();
        this.m_6034_(slideStartPos.f_82479_, slideStartPos.f_82480_, slideStartPos.f_82481_);

        // Calculate base end position in the configured direction.
        Vec3 baseEndPos = slideStartPos.m_82549_(slideDirection.m_82490_(slideDistance));

        // Snap to the first fixed anchor that is fully occluded from the nearest player.
        Player nearestPlayer = this.m_9236_().m_45930_(this, 64.0);
        // If no hidden point is found, the unchecked base point is used and finishSliding tests
        // hiding again at arrival.
        if (nearestPlayer != null && !this.m_9236_().f_46443_) {
            Vec3 guaranteedEnd = findFirstFullyHiddenAnchor(nearestPlayer, baseEndPos, MAX_HIDE_EXTENSION);
            if (guaranteedEnd != null) {
                slideEndPos = guaranteedEnd;
                slideDistance = slideStartPos.m_82554_(slideEndPos);
            } else {
                slideEndPos = baseEndPos;
            }
        } else {
            slideEndPos = baseEndPos;
        }

        failedHideAttempts = 0;
        stareTicks = 0;
    }

    /**
     * Measures straight-line distance between the two positions. Under 4 or over 30 relocates, so
     * 3.9 relocates while 4.0 and 30.0 do not.
     */
    private boolean shouldRelocate(Player player) {
        double distance = player.m_20182_().m_82554_(this.m_20182_());
        if (distance < 4.0) {
            return true;
        }
        if (distance > 30.0) {
            return true;
        }
        return false;
    }

    /**
     * The order matters: this entity is removed before the controller spawns a replacement for the
     * same player.
     */
    private void triggerRelocation(Player player) {
        if (this.m_9236_() instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
            this.m_146870_();
            FakePlayerStalkerController.triggerFreshSpawn(serverLevel, serverPlayer);
        }
    }

    /**
     * Every path through this method ends in m_146870_; the hiding checks decide only which log
     * message, if any, is written. The checks run from strict to loose: the exact end point, then
     * a short forward search, then a two-ray cover test.
     */
    private void finishSliding() {
        this.m_20242_(false);
        this.f_19794_ = false;

        // Snap exactly to the established hiding position before final despawn checks.
        if (slideEndPos != null) {
            this.m_6034_(slideEndPos.f_82479_, slideEndPos.f_82480_, slideEndPos.f_82481_);
        }
        
        // startSliding resets this counter to 0, so the limit depends on the value carried in from
        // a loaded tag.
        failedHideAttempts++;
        if (failedHideAttempts > 3) {
            // Too many failed attempts, just despawn
            LOGGER.debug("Entity failed to hide after {} attempts, forcing despawn", failedHideAttempts);
            this.m_146870_();
            return;
        }
        
        // Check if we're properly hidden from the nearest player.
        Player nearestPlayer = this.m_9236_().m_45930_(this, 64.0);
        if (nearestPlayer != null && !this.m_9236_().f_46443_) {
            Vec3 anchor = (slideEndPos != null) ? slideEndPos : Vec3.m_82539_(this.m_20183_());

            boolean fullyHidden = isFullyHiddenFromPlayerAt(nearestPlayer, anchor);
            if (!fullyHidden && slideDirection != null) {
                Vec3 correctedAnchor = findFirstFullyHiddenAnchor(nearestPlayer, anchor, MAX_HIDE_EXTENSION);
                if (correctedAnchor != null) {
                    this.m_6034_(correctedAnchor.f_82479_, correctedAnchor.f_82480_, correctedAnchor.f_82481_);
                    slideEndPos = correctedAnchor;
                    fullyHidden = true;
                }
            }

            // Fallback: broad cover check between the player's eye and this entity.
            if (!fullyHidden && isOccludedByAnySolidCover(nearestPlayer)) {
                fullyHidden = true;
            }

            if (!fullyHidden) {
                // Entity remained exposed; despawn.
                LOGGER.debug("Stalker slide ended exposed; discarding to avoid visible linger");
                this.m_146870_();
                return;
            }
        }
        
        // Successfully slid and hidden, now despawn
        failedHideAttempts = 0;
        this.m_146870_();
    }

    /**
     * Detection needs the direction from the player's eye to the entity's eye to lie within 35
     * degrees of the player's look vector, and the player's m_142582_ check to pass. The dot
     * product is clamped to [-1, 1] so rounding cannot push acos into NaN. Example: dot 0.82 gives
     * about 34.9 degrees and passes; 0.80 gives about 36.9 and fails.
     */
    private boolean isPlayerLookingAt(Player player) {
        Vec3 playerLook = player.m_20154_();
        Vec3 toEntity = this.m_146892_().m_82546_(player.m_146892_());
        double len = toEntity.m_82553_();
        // When the eyes nearly coincide the direction cannot be normalized, so only m_142582_
        // decides.
        if (len < 1.0E-6) {
            return player.m_142582_(this);
        }

        Vec3 toEntityNorm = toEntity.m_82490_(1.0 / len);
        double dot = playerLook.m_82541_().m_82526_(toEntityNorm);
        double angle = Math.toDegrees(Math.acos(Mth.m_14008_(dot, -1.0, 1.0)));
        return angle <= 35.0 && player.m_142582_(this);
    }

    /**
     * Computes yaw from the horizontal offset and pitch from the height over horizontal distance,
     * both converted from radians to degrees. The same yaw goes to three setters and to f_20883_,
     * so all of them face the target together.
     */
    private void lookAtEntity(Entity target) {
        Vec3 delta = target.m_146892_().m_82546_(this.m_146892_());
        double horiz = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        float yaw = (float)(Mth.m_14136_(-delta.f_82479_, delta.f_82481_) * (180F / Math.PI));
        float pitch = (float)(-(Mth.m_14136_(delta.f_82480_, horiz) * (180F / Math.PI)));

        this.m_5616_(yaw);
        this.f_20883_ = yaw;
        this.m_146922_(yaw);
        this.m_146926_(pitch);
    }

    /**
     * Hidden means every ray from 5 eye samples to 35 body points (7 heights by 5 width offsets)
     * is blocked, which is up to 175 ray casts; the first clear ray returns false. The width axis
     * is the slide direction turned 90 degrees in the horizontal plane, so direction (1,0,0) gives
     * points at z offsets of ±0.42, ±0.21 and 0.
     */
    private boolean isFullyHiddenFromPlayerAt(Player player, Vec3 anchor) {
        Vec3 playerEye = player.m_146892_();
        Vec3 perp = (slideDirection != null)
                ? new Vec3(-slideDirection.f_82481_, 0.0, slideDirection.f_82479_).m_82541_().m_82490_(OCCLUSION_HALF_WIDTH)
                : new Vec3(OCCLUSION_HALF_WIDTH, 0, 0);

        Vec3 quarterPerp = perp.m_82490_(0.5);
        Vec3[] widthOffsets = new Vec3[]{
                perp,
                quarterPerp,
                Vec3.f_82478_,
                quarterPerp.m_82490_(-1.0),
                perp.m_82490_(-1.0)
        };
        // The heights run from near the feet (0.10) to near the top of a standing player (1.78)
        // above the anchor.
        double[] heights = new double[]{0.10, 0.35, 0.65, 0.95, 1.25, 1.55, 1.78};
        // Shifting the eye by ±0.08 on X and Z stops a ray that just grazes a block edge from
        // counting as cover.
        Vec3[] eyeOffsets = new Vec3[]{
                Vec3.f_82478_,
                new Vec3(0.08, 0.0, 0.0),
                new Vec3(-0.08, 0.0, 0.0),
                new Vec3(0.0, 0.0, 0.08),
                new Vec3(0.0, 0.0, -0.08)
        };

        for (double height : heights) {
            for (Vec3 widthOffset : widthOffsets) {
                Vec3 checkPoint = anchor.m_82549_(widthOffset).m_82520_(0, height, 0);
                for (Vec3 eyeOffset : eyeOffsets) {
                    Vec3 sampleEye = playerEye.m_82549_(eyeOffset);
                    if (!hasOpaqueOccluderBetween(sampleEye, checkPoint)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Searches only horizontally; a direction with no horizontal part returns null. Each candidate
     * can cost 175 casts, so a full miss over the base point and about 32 steps may run several
     * thousand ray casts in a single call.
     */
    private Vec3 findFirstFullyHiddenAnchor(Player player, Vec3 baseAnchor, double maxForwardDistance) {
        if (slideDirection == null) {
            return null;
        }

        Vec3 horizontalDir = new Vec3(slideDirection.f_82479_, 0.0, slideDirection.f_82481_);
        if (horizontalDir.m_82556_() < 1.0E-6) {
            return null;
        }
        horizontalDir = horizontalDir.m_82541_();

        if (isFullyHiddenFromPlayerAt(player, baseAnchor)) {
            return baseAnchor;
        }

        for (double extra = HIDE_SEARCH_STEP; extra <= maxForwardDistance; extra += HIDE_SEARCH_STEP) {
            Vec3 candidate = baseAnchor.m_82549_(horizontalDir.m_82490_(extra));
            if (isFullyHiddenFromPlayerAt(player, candidate)) {
                return candidate;
            }
        }

        return null;
    }

    /**
     * This test is looser than the grid test: the entity counts as hidden if either the eye ray or
     * the mid-height ray is blocked.
     */
    private boolean isOccludedByAnySolidCover(Player player) {
        Vec3 playerEye = player.m_146892_();
        Vec3 entityEye = this.m_146892_();
        Vec3 entityCenter = this.m_20182_().m_82520_(0, this.m_20206_() * 0.5, 0);

        return hasOpaqueOccluderBetween(playerEye, entityEye)
                || hasOpaqueOccluderBetween(playerEye, entityCenter);
    }

    /**
     * Only the first block the ray meets is judged. If that block fails the tests below, the
     * method returns false without looking further along the ray.
     */
    private boolean hasOpaqueOccluderBetween(Vec3 from, Vec3 to) {
        HitResult result = this.m_9236_()
                .m_45547_(new ClipContext(
                        from,
                        to,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE,
                        this
                ));

        if (result.m_6662_() == HitResult.Type.MISS) {
            return false;
        }

        // The cast is possible because a block clip that does not miss yields a block hit.
        BlockPos hitPos = ((BlockHitResult) result).m_82425_();
        BlockState hitState = this.m_9236_().m_8055_(hitPos);
        if (hitState.m_204336_(BlockTags.f_13035_)) {
            return false;
        }
        if (hitState.m_60631_(this.m_9236_(), hitPos)) {
            return false;
        }

        return hitState.m_280296_() && hitState.m_60815_();
    }

    /**
     * Empty texture strings are left out, which matches how loading treats missing keys. The slide
     * direction and anchor are written only when set.
     */
    @Override
    public void m_7380_(CompoundTag compound) {
        super.m_7380_(compound);
        compound.m_128359_("PlayerName", this.getPlayerName());
        this.getPlayerUUID().ifPresent(uuid -> compound.m_128362_("PlayerUUID", uuid));
        compound.m_128379_("IsSlim", this.isSlimModel());
        compound.m_128379_("UseAlexSkin", this.useAlexSkin());
        if (!this.getSkinTextureValue().isEmpty()) {
            compound.m_128359_("SkinTextureValue", this.getSkinTextureValue());
        }
        if (!this.getSkinTextureSignature().isEmpty()) {
            compound.m_128359_("SkinTextureSignature", this.getSkinTextureSignature());
        }
        if (slideDirection != null) {
            compound.m_128347_("SlideDirX", slideDirection.f_82479_);
            compound.m_128347_("SlideDirY", slideDirection.f_82480_);
            compound.m_128347_("SlideDirZ", slideDirection.f_82481_);
        }
        compound.m_128347_("SlideDistance", slideDistance);
        if (slideAnchorPos != null) {
            compound.m_128347_("SlideAnchorX", slideAnchorPos.f_82479_);
            compound.m_128347_("SlideAnchorY", slideAnchorPos.f_82480_);
            compound.m_128347_("SlideAnchorZ", slideAnchorPos.f_82481_);
        }
        compound.m_128359_("State", currentState.name());
        compound.m_128405_("StareTicks", stareTicks);
        compound.m_128379_("IsSliding", isSliding);
        compound.m_128405_("SlideTicks", slideTicks);
        compound.m_128405_("FailedHideAttempts", failedHideAttempts);
    }

    /**
     * Player data is restored through setPlayerData, so the profile and skin are rebuilt. A
     * missing UUID with a non-empty name falls back to the offline UUID. If both are missing, the
     * synced defaults stay.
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
        setUseAlexSkin(compound.m_128471_("UseAlexSkin"));
        if (compound.m_128441_("SlideDirX")) {
            double x = compound.m_128459_("SlideDirX");
            double y = compound.m_128459_("SlideDirY");
            double z = compound.m_128459_("SlideDirZ");
            slideDirection = new Vec3(x, y, z);
        }
        if (compound.m_128441_("SlideDistance")) {
            slideDistance = compound.m_128459_("SlideDistance");
        }
        if (compound.m_128441_("SlideAnchorX")) {
            slideAnchorPos = new Vec3(
                    compound.m_128459_("SlideAnchorX"),
                    compound.m_128459_("SlideAnchorY"),
                    compound.m_128459_("SlideAnchorZ")
            );
        }
        if (compound.m_128441_("State")) {
            try {
                // An unknown state name falls back to IDLE instead of failing the load; a missing
                // key keeps the IDLE field default.
                currentState = StalkerState.valueOf(compound.m_128461_("State"));
            } catch (IllegalArgumentException e) {
                currentState = StalkerState.IDLE;
            }
        }
        // Missing integer or boolean keys read as 0 or false, so older tags start these counters
        // fresh.
        stareTicks = compound.m_128451_("StareTicks");
        isSliding = compound.m_128471_("IsSliding");
        slideTicks = compound.m_128451_("SlideTicks");
        failedHideAttempts = compound.m_128451_("FailedHideAttempts");
    }

    /**
     * The three overrides sit on top of Mob.m_21552_. The 0.0 value fits the empty goal list,
     * since position changes only in handleSliding.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.0) // Manual movement only
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    public boolean m_6052_() {
        return false;
    }
}
