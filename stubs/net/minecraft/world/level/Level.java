// Stand-in for Minecraft's net.minecraft.world.level.Level: the host world, holding blocks, block entities, entities, time and weather.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import standin.HostLog;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));
    public static final ResourceKey<Level> OVERWORLD = f_46428_;

    public static final int MIN_Y = -64;
    public static final int MAX_Y = 320;
    // Plain terrain (see plainTerrain): grass_block at this y, air above.
    public static final int TERRAIN_SURFACE_Y = 63;

    public final RandomSource f_46441_ = RandomSource.m_216327_();
    public final RandomSource random = f_46441_;
    public final boolean f_46443_;
    public final boolean isClientSide;

    private final ResourceKey<Level> dimension;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, Integer> columnTops = new HashMap<>();
    private final Map<Long, Integer> lightEmitters = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final ChunkSource chunkSource = new ChunkSource(this);
    private final RegistryAccess registryAccess = new RegistryAccess();
    private Holder<Biome> biome;
    private int updateDepth;
    protected long gameTime;
    protected long dayTime;
    protected float rainLevel;
    protected float thunderLevel;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.f_46443_ = isClientSide;
        this.isClientSide = isClientSide;
        hostSetBiome("plains");
    }

    // ---- terrain rule, blocks ----

    // The one terrain rule of the host for every position never set: bedrock floor, stone, dirt, grass at y=63, air above.
    public static BlockState plainTerrain(int x, int y, int z) {
        if (y < MIN_Y || y >= MAX_Y || y > TERRAIN_SURFACE_Y) return Blocks.f_50016_.m_49966_();
        if (y == MIN_Y) return Blocks.f_50752_.m_49966_();
        if (y < 60) return Blocks.f_50069_.m_49966_();
        if (y < TERRAIN_SURFACE_Y) return Blocks.f_50493_.m_49966_();
        return Blocks.f_50440_.m_49966_();
    }

    public BlockState m_8055_(BlockPos pos) {
        BlockState stored = blocks.get(pos.m_121878_());
        return stored != null ? stored : plainTerrain(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    public BlockState getBlockState(BlockPos pos) {
        return m_8055_(pos);
    }

    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    public FluidState getFluidState(BlockPos pos) {
        return m_6425_(pos);
    }

    public boolean m_46859_(BlockPos pos) {
        return m_8055_(pos).m_60795_();
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return m_46859_(pos);
    }

    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (outsideBuildHeight(pos)) return false;
        BlockState old = m_8055_(pos);
        if (old == state) return false;
        BlockPos key = pos.m_7949_();
        long packed = key.m_121878_();
        blocks.put(packed, state);
        long column = ChunkPos.m_45589_(key.m_123341_(), key.m_123343_());
        columnTops.merge(column, key.m_123342_(), Math::max);
        int emission = lightEmission(state);
        if (emission > 0) lightEmitters.put(packed, emission); else lightEmitters.remove(packed);
        BlockEntity oldEntity = blockEntities.get(key);
        if (oldEntity != null && (old.m_60734_() != state.m_60734_() || !state.m_155947_())) {
            blockEntities.remove(key);
        }
        if (state.m_155947_() && !blockEntities.containsKey(key) && state.m_60734_() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.m_142194_(key, state);
            if (created != null) {
                created.m_142339_(this);
                blockEntities.put(key, created);
            }
        }
        HostLog.print("block", key.m_123341_() + " " + key.m_123342_() + " " + key.m_123343_() + " " + blockId(state) + side());
        if ((flags & 2) != 0 && (flags & 16) == 0 && updateDepth < 64) {
            updateNeighbourShapes(key, state, flags);
        }
        return true;
    }

    // Each neighbour re-checks its shape against the new block (a torch or frame whose support went breaks).
    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags) {
        updateDepth++;
        try {
            for (Direction direction : Direction.values()) {
                BlockPos neighbourPos = pos.m_121945_(direction);
                BlockState neighbour = m_8055_(neighbourPos);
                if (neighbour.m_60795_()) continue;
                BlockState updated = neighbour.m_60734_().m_7417_(neighbour, direction.m_122424_(), state, this, neighbourPos, pos);
                if (updated == neighbour) continue;
                if (updated.m_60795_()) {
                    m_46961_(neighbourPos, false);
                } else {
                    m_7731_(neighbourPos, updated, flags);
                }
            }
        } finally {
            updateDepth--;
        }
    }

    public boolean m_46961_(BlockPos pos, boolean dropBlock) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        m_46796_(2001, pos, Block.m_49956_(state));
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    @Nullable
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    // Host hook: the block entities of this level (what the client's frame renders).
    public List<BlockEntity> hostBlockEntities() {
        return new ArrayList<>(blockEntities.values());
    }

    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // the host's client reads the same state; nothing to send
    }

    public void m_186460_(BlockPos pos, Block block, int delay) {
        // no scheduled block behaviour in the host
    }

    public boolean m_7966_(Player player, BlockPos pos) {
        return true;
    }

    public void m_46796_(int type, BlockPos pos, int data) {
        m_5898_(null, type, pos, data);
    }

    public void m_5898_(@Nullable Player player, int type, BlockPos pos, int data) {
        HostLog.print("levelevent", type + " " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_() + " " + data);
    }

    public void m_6801_(int breakerId, BlockPos pos, int progress) {
        HostLog.print("crack", pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_() + " stage " + progress);
    }

    private static String blockId(BlockState state) {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        return id != null ? id.toString() : String.valueOf(state);
    }

    // ---- build height, chunks ----

    public int m_141937_() {
        return MIN_Y;
    }

    public int m_151558_() {
        return MAX_Y;
    }

    public int getMaxBuildHeight() {
        return m_151558_();
    }

    private static boolean outsideBuildHeight(BlockPos pos) {
        return pos.m_123342_() < MIN_Y || pos.m_123342_() >= MAX_Y;
    }

    // Every chunk of the host is loaded.
    public boolean m_46749_(BlockPos pos) {
        return !outsideBuildHeight(pos);
    }

    public boolean isLoaded(BlockPos pos) {
        return m_46749_(pos);
    }

    public boolean hasChunkAt(BlockPos pos) {
        return m_46749_(pos);
    }

    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.m_45589_(chunkX, chunkZ), k -> new LevelChunk(new ChunkPos(chunkX, chunkZ)));
    }

    public LevelChunk m_46865_(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public LevelChunk getChunk(BlockPos pos) {
        return m_46865_(pos);
    }

    public ChunkSource m_7726_() {
        return chunkSource;
    }

    // ---- heights and light ----

    public int m_6924_(Heightmap.Types type, int x, int z) {
        int top = Math.max(TERRAIN_SURFACE_Y, columnTops.getOrDefault(ChunkPos.m_45589_(x, z), MIN_Y));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = top; y >= MIN_Y; y--) {
            if (type.counts(m_8055_(pos.m_122178_(x, y, z)))) {
                return y + 1;
            }
        }
        return MIN_Y;
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        return m_6924_(type, x, z);
    }

    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    public boolean m_45527_(BlockPos pos) {
        return pos.m_123342_() >= m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_());
    }

    public boolean canSeeSky(BlockPos pos) {
        return m_45527_(pos);
    }

    // Sky light: 15 under open sky, 4 less for each motion-blocking block above. Block light: from the nearest light sources, 1 less per block.
    public int m_45517_(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            int height = m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_());
            int covering = 0;
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            for (int y = pos.m_123342_() + 1; y < height && covering < 4; y++) {
                if (Heightmap.Types.MOTION_BLOCKING.counts(m_8055_(cursor.m_122178_(pos.m_123341_(), y, pos.m_123343_())))) {
                    covering++;
                }
            }
            return Math.max(0, 15 - 4 * covering);
        }
        int light = 0;
        for (Map.Entry<Long, Integer> emitter : lightEmitters.entrySet()) {
            BlockPos source = BlockPos.m_122022_(emitter.getKey());
            int distance = Math.abs(source.m_123341_() - pos.m_123341_()) + Math.abs(source.m_123342_() - pos.m_123342_())
                    + Math.abs(source.m_123343_() - pos.m_123343_());
            light = Math.max(light, emitter.getValue() - distance);
        }
        return light;
    }

    public int getBrightness(LightLayer layer, BlockPos pos) {
        return m_45517_(layer, pos);
    }

    public int m_46803_(BlockPos pos) {
        return Math.max(m_45517_(LightLayer.SKY, pos) - m_7445_(), m_45517_(LightLayer.BLOCK, pos));
    }

    private static int lightEmission(BlockState state) {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        if (id == null || !"minecraft".equals(id.m_135827_())) return 0;
        return switch (id.m_135815_()) {
            case "torch", "wall_torch", "end_rod" -> 14;
            case "lantern", "glowstone", "sea_lantern", "jack_o_lantern", "lava", "fire", "campfire", "shroomlight", "beacon" -> 15;
            case "soul_torch", "soul_wall_torch", "soul_lantern", "soul_fire", "soul_campfire" -> 10;
            case "redstone_torch", "redstone_wall_torch" -> 7;
            default -> 0;
        };
    }

    // ---- time and weather ----

    public long m_46467_() {
        return gameTime;
    }

    public long getGameTime() {
        return m_46467_();
    }

    public long m_46468_() {
        return dayTime;
    }

    public long getDayTime() {
        return m_46468_();
    }

    // Host hook: jump to a time of day (e.g. 18000 for midnight).
    public void hostSetDayTime(long time) {
        dayTime = time;
    }

    // Fraction of the day: 0 at noon (6000), 0.5 at midnight (18000).
    public float m_46942_(float partialTick) {
        double fraction = ((m_46468_() % 24000L) + partialTick) / 24000.0 - 0.25;
        return (float) (fraction - Math.floor(fraction));
    }

    // 0 in daylight (from sunrise at time 0 until the sun sets at 12000), rising through dusk to 11 at night; rain and thunder darken the sky.
    public int m_7445_() {
        double brightness = 1.0 + Math.cos(m_46942_(1.0F) * Math.PI * 2.0) * 3.0;
        brightness = Math.max(0.0, Math.min(1.0, brightness));
        brightness *= 1.0 - rainLevel * 5.0 / 16.0;
        brightness *= 1.0 - thunderLevel * 5.0 / 16.0;
        return (int) ((1.0 - brightness) * 11.0);
    }

    public boolean m_46462_() {
        return m_7445_() > 4;
    }

    public float m_46722_(float partialTick) {
        return rainLevel;
    }

    public boolean m_46471_() {
        return rainLevel > 0.2F;
    }

    public boolean m_46470_() {
        return thunderLevel > 0.9F && m_46471_();
    }

    // Host hook: set the weather at once.
    public void hostSetWeather(boolean raining, boolean thundering) {
        boolean changed = raining != m_46471_() || (raining && thundering) != m_46470_();
        rainLevel = raining ? 1.0F : 0.0F;
        thunderLevel = thundering ? 1.0F : 0.0F;
        if (changed) {
            HostLog.print("weather", (thundering && raining ? "thunder" : raining ? "rain" : "clear") + " in " + dimension.m_135782_());
        }
    }

    public DifficultyInstance m_6436_(BlockPos pos) {
        return new DifficultyInstance(Difficulty.NORMAL, 2.0F);
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return m_6436_(pos);
    }

    // ---- identity ----

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public ResourceKey<Level> dimension() {
        return m_46472_();
    }

    public ResourceKey<DimensionType> m_220362_() {
        if (dimension == f_46429_) return BuiltinDimensionTypes.f_223539_;
        if (dimension == f_46430_) return BuiltinDimensionTypes.f_223540_;
        return BuiltinDimensionTypes.f_223538_;
    }

    public boolean m_5776_() {
        return f_46443_;
    }

    public boolean isClientSide() {
        return m_5776_();
    }

    public RandomSource m_213780_() {
        return f_46441_;
    }

    @Nullable
    public MinecraftServer m_7654_() {
        return null;
    }

    @Nullable
    public MinecraftServer getServer() {
        return m_7654_();
    }

    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    public Holder<Biome> m_204166_(BlockPos pos) {
        return biome;
    }

    // Host hook: the one biome of this level, by vanilla id ("plains", "forest", ...).
    public void hostSetBiome(String id) {
        Registry<Biome> registry = BuiltInRegistries.registryFor(Registries.f_256952_);
        ResourceLocation location = new ResourceLocation(id);
        Biome value = registry.m_6612_(location).orElseGet(() -> registry.register(location, new Biome(location.toString())));
        biome = registry.m_263177_(value);
    }

    // ---- sounds ----

    public void m_5594_(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_5594_(except, pos, sound, source, volume, pitch);
    }

    public void m_6263_(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        HostLog.print("sound", sound.m_11660_() + " " + fmt(x) + " " + fmt(y) + " " + fmt(z) + " " + source + " volume=" + volume + " pitch=" + pitch);
    }

    // ---- entities ----

    public boolean m_7967_(Entity entity) {
        if (entity.m_213877_() || entities.contains(entity)) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false))) return false;
        entities.add(entity);
        HostLog.print("entity+", entity.m_6095_().hostId() + " " + fmt(entity.m_20185_()) + " " + fmt(entity.m_20186_()) + " " + fmt(entity.m_20189_()) + side());
        hostPrintGear(entity);
        return true;
    }

    // Sent with a new entity and seen by the players: what a mob holds or wears, the stack an item entity shows.
    private void hostPrintGear(Entity entity) {
        List<String> gear = new ArrayList<>();
        if (entity instanceof net.minecraft.world.entity.LivingEntity living) {
            for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.values()) {
                if (!living.m_6844_(slot).m_41619_()) {
                    gear.add(slot.name().toLowerCase(java.util.Locale.ROOT) + "=" + BuiltInRegistries.ITEM.m_7981_(living.m_6844_(slot).m_41720_()));
                }
            }
        } else if (entity instanceof net.minecraft.world.entity.item.ItemEntity item && !item.m_32055_().m_41619_()) {
            gear.add("item=" + BuiltInRegistries.ITEM.m_7981_(item.m_32055_().m_41720_()) + " x" + item.m_32055_().m_41613_());
        }
        if (!gear.isEmpty()) {
            HostLog.print("equipment", entity.m_6095_().hostId() + " " + String.join(" ", gear) + side());
        }
    }

    public boolean addFreshEntity(Entity entity) {
        return m_7967_(entity);
    }

    // Host hook: takes the entity out of the level now (removed entities are otherwise swept at the next tick).
    public void hostRemoveEntity(Entity entity) {
        if (entities.remove(entity)) {
            HostLog.print("entity-", entity.m_6095_().hostId() + " " + fmt(entity.m_20185_()) + " " + fmt(entity.m_20186_()) + " " + fmt(entity.m_20189_()) + side());
        }
    }

    // Host hook: live entities of this level, in the order they were added.
    public List<Entity> hostEntities() {
        List<Entity> live = new ArrayList<>();
        for (Entity entity : entities) {
            if (!entity.m_213877_()) live.add(entity);
        }
        return live;
    }

    @Nullable
    public Entity hostEntity(UUID uuid) {
        for (Entity entity : hostEntities()) {
            if (entity.m_20148_().equals(uuid)) return entity;
        }
        return null;
    }

    @Nullable
    public Entity m_6815_(int id) {
        for (Entity entity : hostEntities()) {
            if (entity.m_19879_() == id) return entity;
        }
        return null;
    }

    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : hostEntities()) {
            if (entity != except && entity.m_20191_().m_82381_(box) && predicate.test(entity)) found.add(entity);
        }
        return found;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        return m_6249_(except, box, predicate);
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : hostEntities()) {
            if (type.isInstance(entity) && entity.m_20191_().m_82381_(box)) {
                T typed = type.cast(entity);
                if (predicate.test(typed)) found.add(typed);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        return m_6443_(type, box, predicate);
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, entity -> !(entity instanceof Player player && player.m_5833_()));
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return m_45976_(type, box);
    }

    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : hostEntities()) {
            if (entity instanceof Player player) players.add(player);
        }
        return players;
    }

    public List<? extends Player> players() {
        return m_6907_();
    }

    @Nullable
    public Player m_46003_(UUID uuid) {
        for (Player player : m_6907_()) {
            if (player.m_20148_().equals(uuid)) return player;
        }
        return null;
    }

    // Nearest player within maxDistance (negative: any distance); excludeCreative also skips creative players. Spectators never count.
    @Nullable
    public Player m_45924_(double x, double y, double z, double maxDistance, boolean excludeCreative) {
        Player nearest = null;
        double best = maxDistance < 0 ? Double.MAX_VALUE : maxDistance * maxDistance;
        for (Player player : m_6907_()) {
            if (player.m_5833_() || (excludeCreative && player.m_7500_())) continue;
            double distance = player.m_20275_(x, y, z);
            if (distance < best) {
                best = distance;
                nearest = player;
            }
        }
        return nearest;
    }

    @Nullable
    public Player m_45930_(Entity entity, double maxDistance) {
        return m_45924_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), maxDistance, false);
    }

    @Nullable
    public Player getNearestPlayer(Entity entity, double maxDistance) {
        return m_45930_(entity, maxDistance);
    }

    // Host hook: one level tick: time advances, entities tick, removed entities leave.
    public void hostTick() {
        gameTime++;
        dayTime++;
        for (Entity entity : hostEntities()) {
            if (!entity.m_213877_()) entity.m_8119_();
        }
        for (Entity entity : new ArrayList<>(entities)) {
            if (entity.m_213877_()) hostRemoveEntity(entity);
        }
    }

    // ---- collision and rays ----

    public boolean m_45772_(AABB box) {
        return m_45756_(null, box);
    }

    // No block collision shape overlaps the box.
    public boolean m_45756_(@Nullable Entity entity, AABB box) {
        int minX = (int) Math.floor(box.f_82288_), maxX = (int) Math.floor(box.f_82291_ - 1.0E-7);
        int minY = (int) Math.floor(box.f_82289_) - 1, maxY = (int) Math.floor(box.f_82292_ - 1.0E-7);
        int minZ = (int) Math.floor(box.f_82290_), maxZ = (int) Math.floor(box.f_82293_ - 1.0E-7);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    pos.m_122178_(x, y, z);
                    VoxelShape shape = m_8055_(pos).m_60812_(this, pos).m_83216_(x, y, z);
                    for (AABB part : shape.m_83299_()) {
                        if (part.m_82381_(box)) return false;
                    }
                }
            }
        }
        return true;
    }

    public boolean noCollision(Entity entity, AABB box) {
        return m_45756_(entity, box);
    }

    public boolean m_46855_(AABB box) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = (int) Math.floor(box.f_82288_); x < Math.ceil(box.f_82291_); x++) {
            for (int y = (int) Math.floor(box.f_82289_); y < Math.ceil(box.f_82292_); y++) {
                for (int z = (int) Math.floor(box.f_82290_); z < Math.ceil(box.f_82293_); z++) {
                    if (!m_6425_(pos.m_122178_(x, y, z)).m_76178_()) return true;
                }
            }
        }
        return false;
    }

    // Walks the blocks along the ray and hits the first block shape (collision, or outline/visual) or fluid the context asks for.
    public BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.m_45702_();
        Vec3 to = context.m_45693_();
        Vec3 delta = to.m_82546_(from);
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x), endY = (int) Math.floor(to.y), endZ = (int) Math.floor(to.z);
        int stepX = (int) Math.signum(delta.x), stepY = (int) Math.signum(delta.y), stepZ = (int) Math.signum(delta.z);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.x);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.y);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.z);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? 1.0 - (from.x - x) : from.x - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? 1.0 - (from.y - y) : from.y - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? 1.0 - (from.z - z) : from.z - z);
        int steps = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z) + 1;
        for (int i = 0; i <= steps; i++) {
            BlockHitResult hit = clipBlock(context, new BlockPos(x, y, z), from, to);
            if (hit != null) return hit;
            if (x == endX && y == endY && z == endZ) break;
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        Vec3 back = from.m_82546_(to);
        return BlockHitResult.m_82426_(to, Direction.m_122366_(back.x, back.y, back.z), BlockPos.m_274446_(to));
    }

    public BlockHitResult clip(ClipContext context) {
        return m_45547_(context);
    }

    @Nullable
    private BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = m_8055_(pos);
        List<AABB> parts = new ArrayList<>();
        VoxelShape shape = context.block() == ClipContext.Block.COLLIDER ? state.m_60812_(this, pos)
                : context.block() == ClipContext.Block.VISUAL ? state.m_60771_(this, pos) : state.m_60808_(this, pos);
        parts.addAll(shape.m_83216_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()).m_83299_());
        FluidState fluid = state.m_60819_();
        if (!fluid.m_76178_() && (context.fluid() == ClipContext.Fluid.ANY || (context.fluid() == ClipContext.Fluid.SOURCE_ONLY && fluid.m_76170_()))) {
            parts.add(new AABB(pos));
        }
        double best = Double.MAX_VALUE;
        AABB bestPart = null;
        for (AABB part : parts) {
            double t = part.clipFraction(from, to);
            if (t >= 0 && t < best) {
                best = t;
                bestPart = part;
            }
        }
        if (bestPart == null) return null;
        Vec3 location = from.m_165921_(to, best);
        Vec3 delta = to.m_82546_(from);
        if (best == 0.0) {
            return new BlockHitResult(location, Direction.m_122366_(-delta.x, -delta.y, -delta.z), pos, true);
        }
        return new BlockHitResult(location, entryFace(bestPart, location, delta), pos, false);
    }

    private static Direction entryFace(AABB box, Vec3 point, Vec3 delta) {
        double eps = 1.0E-6;
        if (delta.x > 0 && Math.abs(point.x - box.f_82288_) < eps) return Direction.WEST;
        if (delta.x < 0 && Math.abs(point.x - box.f_82291_) < eps) return Direction.EAST;
        if (delta.y > 0 && Math.abs(point.y - box.f_82289_) < eps) return Direction.DOWN;
        if (delta.y < 0 && Math.abs(point.y - box.f_82292_) < eps) return Direction.UP;
        if (delta.z > 0 && Math.abs(point.z - box.f_82290_) < eps) return Direction.NORTH;
        return Direction.SOUTH;
    }

    // Lines from the client's copy of the world are marked, so the server's are not read twice.
    private String side() {
        return f_46443_ ? " (client)" : "";
    }

    private static String fmt(double value) {
        return String.format(java.util.Locale.ROOT, "%.2f", value);
    }
}
