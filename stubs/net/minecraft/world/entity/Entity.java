// Stand-in for Minecraft's net.minecraft.world.entity.Entity: plain host entity with real state.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private boolean onGround;
    private boolean noGravity;
    private boolean silent;
    private boolean invulnerable;
    private boolean glowing;
    private boolean invisible;
    private boolean customNameVisible;
    private boolean swimming;
    private boolean shiftKeyDown;
    private Component customName;
    private Pose pose = Pose.STANDING;
    private EntityDimensions dimensions;
    private int remainingFireTicks;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;

    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    public float f_19859_;
    public float f_19860_;
    public boolean f_19794_;
    public boolean f_19864_;
    public int f_19802_;
    // Mojang-name fields written by the Mojang-name files (render interpolation and motion sync only)
    public float yRotO;
    public float xRotO;
    public boolean hurtMarked;
    public boolean f_19862_;
    public float f_19789_;
    public int f_19797_;
    protected final RandomSource f_19796_;
    protected final SynchedEntityData f_19804_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        // Shares the level's random, or null with no level; in Minecraft each entity makes its own
        // random source.
        this.f_19796_ = level != null ? level.f_46441_ : null;
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
    }

    protected abstract void m_8097_();

    protected abstract void m_7378_(CompoundTag tag);

    protected abstract void m_7380_(CompoundTag tag);

    public void m_7350_(EntityDataAccessor<?> accessor) {
    }

    // identity

    public EntityType<?> m_6095_() {
        return type;
    }

    public EntityType<?> getType() {
        return m_6095_();
    }

    public int m_19879_() {
        return id;
    }

    public void m_20234_(int id) {
        this.id = id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public UUID getUUID() {
        return m_20148_();
    }

    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    public Level m_9236_() {
        return level;
    }

    public Level level() {
        return m_9236_();
    }

    public void hostSetLevel(Level level) {
        this.level = level;
    }

    public SynchedEntityData m_20088_() {
        return f_19804_;
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    // interact: a player right-clicks this entity
    public net.minecraft.world.InteractionResult m_6096_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    public String m_6302_() {
        return uuid.toString();
    }

    public RandomSource m_217043_() {
        return f_19796_;
    }

    public MinecraftServer m_20194_() {
        return level instanceof ServerLevel serverLevel ? serverLevel.m_7654_() : null;
    }

    public void m_213846_(Component message) {
    }

    public ItemEntity m_19998_(ItemLike item) {
        return m_20000_(new ItemStack(item), 0.0F);
    }

    public ItemEntity m_20000_(ItemStack stack, float yOffset) {
        if (stack.m_41619_() || level == null || level.f_46443_) {
            return null;
        }
        ItemEntity drop = new ItemEntity(level, m_20185_(), m_20186_() + yOffset, m_20189_(), stack);
        drop.m_32010_(10);
        level.m_7967_(drop);
        return drop;
    }

    public Set<String> m_19880_() {
        return tags;
    }

    public boolean m_20049_(String tag) {
        return tags.add(tag);
    }

    // position

    public double m_20185_() {
        return position.f_82479_;
    }

    public double m_20186_() {
        return position.f_82480_;
    }

    public double m_20189_() {
        return position.f_82481_;
    }

    public Vec3 m_20182_() {
        return position;
    }

    public Vec3 position() {
        return m_20182_();
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274561_(position.f_82479_, position.f_82480_, position.f_82481_);
    }

    public BlockPos blockPosition() {
        return m_20183_();
    }

    public void m_6034_(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    public void m_146884_(Vec3 pos) {
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
        this.f_19790_ = x;
        this.f_19791_ = y;
        this.f_19792_ = z;
        m_146922_(yRot);
        m_146926_(xRot);
        this.f_19859_ = yRot;
        this.f_19860_ = xRot;
    }

    public void m_6027_(double x, double y, double z) {
        m_7678_(x, y, z, yRot, xRot);
    }

    public void m_20219_(Vec3 pos) {
        m_6027_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public void moveTo(Vec3 pos) {
        m_20219_(pos);
    }

    public void m_6021_(double x, double y, double z) {
        m_7678_(x, y, z, yRot, xRot);
    }

    public double m_20188_() {
        return position.f_82480_ + m_20192_();
    }

    public float m_20192_() {
        return m_20206_() * 0.85F;
    }

    public Vec3 m_146892_() {
        return new Vec3(position.f_82479_, m_20188_(), position.f_82481_);
    }

    public float m_20205_() {
        return dimensions != null ? dimensions.f_20377_ : type.m_20678_();
    }

    public float m_20206_() {
        return dimensions != null ? dimensions.f_20378_ : type.m_20679_();
    }

    /** The size in a pose: the type's size unless a subclass says otherwise. */
    public EntityDimensions m_6972_(Pose pose) {
        return EntityDimensions.m_20395_(type.m_20678_(), type.m_20679_());
    }

    /** Takes the size of the current pose (the bounding box follows, being built from it). */
    public void m_6210_() {
        this.dimensions = m_6972_(m_20089_());
    }

    public AABB m_20191_() {
        double w = m_20205_() / 2.0;
        return new AABB(position.f_82479_ - w, position.f_82480_, position.f_82481_ - w,
                position.f_82479_ + w, position.f_82480_ + m_20206_(), position.f_82481_ + w);
    }

    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    public double m_20280_(Entity other) {
        return m_20275_(other.m_20185_(), other.m_20186_(), other.m_20189_());
    }

    public double m_20275_(double x, double y, double z) {
        double dx = position.f_82479_ - x;
        double dy = position.f_82480_ - y;
        double dz = position.f_82481_ - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20238_(Vec3 pos) {
        return m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    // rotation

    public float m_146908_() {
        return yRot;
    }

    public void m_146922_(float yRot) {
        // A non-finite yaw becomes 0 here; Minecraft discards it and keeps the old angle.
        this.yRot = Float.isFinite(yRot) ? yRot : 0.0F;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_146926_(float xRot) {
        // A non-finite pitch becomes 0 here instead of being discarded and the old pitch kept, as
        // in Minecraft.
        this.xRot = Float.isFinite(xRot) ? Math.max(-90.0F, Math.min(90.0F, xRot)) : 0.0F;
    }

    public HitResult m_19907_(double distance, float partialTicks, boolean includeFluids) {
        Vec3 from = m_146892_();
        Vec3 to = from.m_82549_(m_20252_(partialTicks).m_82490_(distance));
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.OUTLINE,
                includeFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public DamageSources m_269291_() {
        return new DamageSources();
    }

    public Direction m_6350_() {
        return Direction.m_122364_(yRot);
    }

    public void m_7618_(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? m_146892_() : position;
        double dx = target.f_82479_ - from.f_82479_;
        double dy = target.f_82480_ - from.f_82480_;
        double dz = target.f_82481_ - from.f_82481_;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        m_146926_((float) -Math.toDegrees(Math.atan2(dy, horizontal)));
        m_146922_((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
        m_5616_(m_146908_());
        f_19860_ = m_146909_();
        f_19859_ = m_146908_();
    }

    public float m_6080_() {
        return 0.0F;
    }

    public void m_5616_(float yHeadRot) {
    }

    public Vec3 m_20154_() {
        return m_20252_(1.0F);
    }

    public Vec3 m_20252_(float partialTicks) {
        // partialTicks is ignored, so this always uses the current angles; Minecraft blends them
        // with the previous tick's angles.
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    // motion

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    public boolean m_20096_() {
        return onGround;
    }

    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean m_20069_() {
        // Only a water block at the feet counts, not waterlogged blocks as in Minecraft's fluid
        // check.
        return level != null && level.m_8055_(m_20183_()).m_60713_(Blocks.f_49990_);
    }

    public boolean m_20072_() {
        // Bubble columns get no separate check here, unlike in Minecraft.
        return m_20069_();
    }

    protected void m_20101_() {
    }

    public boolean m_20068_() {
        return noGravity;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void m_6478_(MoverType type, Vec3 motion) {
        double x = position.f_82479_ + motion.f_82479_;
        double y = position.f_82480_ + motion.f_82480_;
        double z = position.f_82481_ + motion.f_82481_;
        if (f_19794_ || level == null) {
            m_6034_(x, y, z);
            return;
        }
        // A wall stops the horizontal part of the motion (an entity already stuck inside blocks may still move)
        AABB box = m_20191_();
        if (!level.m_45756_(this, box.m_82386_(motion.f_82479_, 0.0, motion.f_82481_)) && level.m_45756_(this, box)) {
            x = position.f_82479_;
            z = position.f_82481_;
        }
        boolean landed = false;
        // Landing tests only the block that holds the new feet position, not the box against
        // blocks as Minecraft does. A solid one lifts the feet to its top: feet at 63.96 in a
        // solid block at 63 end at 64.0.
        if (motion.f_82480_ <= 0.0) {
            BlockPos below = BlockPos.m_274561_(x, y, z);
            BlockState state = level.m_8055_(below);
            if (!state.m_60795_() && state.m_280296_()) {
                y = below.m_123342_() + 1.0;
                landed = true;
            }
        }
        if (landed) {
            if (f_19789_ > 0.0F) {
                m_7840_(motion.f_82480_, true, level.m_8055_(BlockPos.m_274561_(x, y - 1.0, z)), BlockPos.m_274561_(x, y - 1.0, z));
            }
            f_19789_ = 0.0F;
            deltaMovement = new Vec3(deltaMovement.f_82479_, 0.0, deltaMovement.f_82481_);
        } else if (motion.f_82480_ < 0.0) {
            f_19789_ -= (float) motion.f_82480_;
        }
        this.onGround = landed;
        m_6034_(x, y, z);
    }

    protected void m_7840_(double y, boolean onGround, BlockState state, BlockPos pos) {
    }

    // sounds

    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        if (!silent && level != null) {
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), sound, m_5720_(), volume, pitch);
        }
    }

    public SoundSource m_5720_() {
        return SoundSource.NEUTRAL;
    }

    protected void m_7355_(BlockPos pos, BlockState state) {
    }

    // flags

    public boolean m_20067_() {
        return silent;
    }

    public void m_20225_(boolean silent) {
        this.silent = silent;
    }

    public boolean m_20147_() {
        return invulnerable;
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void m_146915_(boolean glowing) {
        this.glowing = glowing;
    }

    public boolean m_20145_() {
        return invisible;
    }

    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean m_6060_() {
        return remainingFireTicks > 0 && !m_5825_();
    }

    public boolean m_5825_() {
        return type.m_20672_();
    }

    public Pose m_20089_() {
        return pose;
    }

    public void m_20124_(Pose pose) {
        this.pose = pose;
        m_6210_();
    }

    public boolean m_5833_() {
        return false;
    }

    public boolean m_6069_() {
        return swimming;
    }

    public boolean m_20143_() {
        return pose == Pose.SWIMMING && !m_20069_();
    }

    public boolean m_20077_() {
        return level != null && level.m_8055_(m_20183_()).m_60713_(Blocks.f_49991_);
    }

    public boolean m_6144_() {
        return shiftKeyDown;
    }

    public void m_20260_(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public void m_20340_(boolean visible) {
        this.customNameVisible = visible;
    }

    public boolean m_20151_() {
        return customNameVisible;
    }

    public boolean m_6052_() {
        return m_20151_() && m_8077_();
    }

    public void m_6593_(Component name) {
        this.customName = name;
    }

    public Component m_7770_() {
        return customName;
    }

    public boolean m_8077_() {
        return customName != null;
    }

    public Component m_7755_() {
        return customName != null ? customName : type.m_20676_();
    }

    public void m_20254_(int seconds) {
        // Fire protection doesn't shorten the time here as it does for living entities in
        // Minecraft.
        this.remainingFireTicks = Math.max(remainingFireTicks, seconds * 20);
    }

    // vehicles

    public boolean m_20159_() {
        return vehicle != null;
    }

    public boolean m_20160_() {
        return !passengers.isEmpty();
    }

    // Host: the launcher mounts an entity.
    public boolean m_20329_(Entity vehicle) {
        // Refuses while already riding; Minecraft would dismount first and then mount the new
        // vehicle.
        if (vehicle == this || this.vehicle != null) {
            return false;
        }
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void m_8127_() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    // life cycle

    public void m_8119_() {
        m_6075_();
        if (!m_20068_()) {
            // Minecraft's base tick only runs the base step; here gravity of 0.04 is also applied,
            // then the move, then damping of 0.98, or 0.588 horizontally on ground.
            deltaMovement = deltaMovement.m_82520_(0.0, -0.04, 0.0);
        }
        m_6478_(MoverType.SELF, deltaMovement);
        double friction = onGround ? 0.6 * 0.98 : 0.98;
        deltaMovement = new Vec3(deltaMovement.f_82479_ * friction, deltaMovement.f_82480_ * 0.98, deltaMovement.f_82481_ * friction);
    }

    public void m_6075_() {
        f_19854_ = position.f_82479_;
        f_19855_ = position.f_82480_;
        f_19856_ = position.f_82481_;
        f_19790_ = f_19854_;
        f_19791_ = f_19855_;
        f_19792_ = f_19856_;
        f_19859_ = yRot;
        f_19860_ = xRot;
        f_19797_++;
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
    }

    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        return false;
    }

    public boolean m_6084_() {
        return !m_213877_();
    }

    public boolean m_213877_() {
        return removalReason != null;
    }

    public void m_142687_(RemovalReason reason) {
        m_142467_(reason);
    }

    public void m_142467_(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
            for (Entity passenger : new ArrayList<>(passengers)) {
                passenger.m_8127_();
            }
            m_8127_();
            if (level != null) {
                level.hostRemoveEntity(this);
            }
        }
    }

    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    public void m_6074_() {
        m_142687_(RemovalReason.KILLED);
    }

    // saving (host hooks: the level saves and loads entities through these)

    public CompoundTag m_20240_(CompoundTag tag) {
        // Keys differ from Minecraft's Pos and Rotation lists, so real entity data doesn't load
        // here, and motion and fire are not saved.
        tag.m_128362_("UUID", uuid);
        tag.m_128347_("PosX", position.f_82479_);
        tag.m_128347_("PosY", position.f_82480_);
        tag.m_128347_("PosZ", position.f_82481_);
        tag.m_128350_("YRot", yRot);
        tag.m_128350_("XRot", xRot);
        tag.m_128379_("NoGravity", noGravity);
        tag.m_128379_("Silent", silent);
        tag.m_128379_("Invulnerable", invulnerable);
        if (persistentData != null) {
            tag.m_128365_("ForgeData", persistentData.m_6426_());
        }
        m_7380_(tag);
        return tag;
    }

    public void m_20258_(CompoundTag tag) {
        if (tag.m_128403_("UUID")) {
            uuid = tag.m_128342_("UUID");
        }
        m_7678_(tag.m_128459_("PosX"), tag.m_128459_("PosY"), tag.m_128459_("PosZ"), tag.m_128457_("YRot"), tag.m_128457_("XRot"));
        noGravity = tag.m_128471_("NoGravity");
        silent = tag.m_128471_("Silent");
        invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128441_("ForgeData")) {
            persistentData = tag.m_128469_("ForgeData");
        }
        m_7378_(tag);
    }

    // Mojang names used by the Mojang-name files

    public double getX() {
        return m_20185_();
    }

    public double getY() {
        return m_20186_();
    }

    public double getZ() {
        return m_20189_();
    }

    public Vec3 getEyePosition() {
        return m_146892_();
    }

    public boolean isAlive() {
        return m_6084_();
    }

    public boolean isRemoved() {
        return m_213877_();
    }

    public void discard() {
        m_146870_();
    }

    public MinecraftServer getServer() {
        return m_20194_();
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        m_7678_(x, y, z, yRot, xRot);
    }

    public void setPos(double x, double y, double z) {
        m_6034_(x, y, z);
    }

    public void setPos(Vec3 pos) {
        m_146884_(pos);
    }

    public Vec3 getDeltaMovement() {
        return m_20184_();
    }

    public void setDeltaMovement(Vec3 motion) {
        m_20256_(motion);
    }

    public void move(MoverType type, Vec3 motion) {
        m_6478_(type, motion);
    }

    public double distanceToSqr(Entity other) {
        return m_20280_(other);
    }

    public float distanceTo(Entity other) {
        return m_20270_(other);
    }

    public String getScoreboardName() {
        return m_6302_();
    }

    public AABB getBoundingBox() {
        return m_20191_();
    }

    public float getYRot() {
        return m_146908_();
    }

    public void setYRot(float yRot) {
        m_146922_(yRot);
    }

    public void setXRot(float xRot) {
        m_146926_(xRot);
    }

    public Vec3 getLookAngle() {
        return m_20154_();
    }

    public boolean isSilent() {
        return m_20067_();
    }

    public void setSilent(boolean silent) {
        m_20225_(silent);
    }

    public void setInvulnerable(boolean invulnerable) {
        m_20331_(invulnerable);
    }

    public boolean addTag(String tag) {
        return m_20049_(tag);
    }

    public Set<String> getTags() {
        return m_19880_();
    }

    public boolean hasCustomName() {
        return m_8077_();
    }

    public Component getCustomName() {
        return m_7770_();
    }

    public void setCustomName(Component name) {
        m_6593_(name);
    }

    public void setCustomNameVisible(boolean visible) {
        m_20340_(visible);
    }

    public RandomSource getRandom() {
        return m_217043_();
    }

    public Component getName() {
        return m_7755_();
    }

    public boolean isPassenger() {
        return m_20159_();
    }

    public boolean isInWaterOrBubble() {
        return m_20072_();
    }

    public Direction getDirection() {
        return m_6350_();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + m_20185_() + ", y=" + m_20186_() + ", z=" + m_20189_() + "]";
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED
    }
}
