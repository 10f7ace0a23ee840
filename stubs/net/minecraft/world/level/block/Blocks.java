// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the vanilla blocks the code uses, registered under their ids.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    // AIR
    public static final Block f_50016_ = register("air", new Block(of(0.0F, SoundType.EMPTY).air().replaceable().noCollision()));
    // STONE
    public static final Block f_50069_ = register("stone", new Block(of(1.5F, SoundType.STONE)));
    // GRANITE
    public static final Block f_50122_ = register("granite", new Block(of(1.5F, SoundType.STONE)));
    // DIORITE
    public static final Block f_50228_ = register("diorite", new Block(of(1.5F, SoundType.STONE)));
    // ANDESITE
    public static final Block f_50334_ = register("andesite", new Block(of(1.5F, SoundType.STONE)));
    // GRASS_BLOCK
    public static final Block f_50440_ = register("grass_block", new Block(of(0.6F, SoundType.GRASS)));
    // DIRT
    public static final Block f_50493_ = register("dirt", new Block(of(0.5F, SoundType.GRAVEL)));
    // COARSE_DIRT
    public static final Block f_50546_ = register("coarse_dirt", new Block(of(0.5F, SoundType.GRAVEL)));
    // COBBLESTONE
    public static final Block f_50652_ = register("cobblestone", new Block(of(2.0F, SoundType.STONE)));
    // OAK_PLANKS
    public static final Block f_50705_ = register("oak_planks", new Block(of(2.0F, SoundType.f_56736_)));
    // BEDROCK
    public static final Block f_50752_ = register("bedrock", new Block(of(-1.0F, SoundType.STONE)));
    // WATER
    public static final Block f_49990_ = register("water", new LiquidBlock(Fluids.f_76193_, of(100.0F, SoundType.EMPTY)));
    // LAVA
    public static final Block f_49991_ = register("lava", new LiquidBlock(Fluids.f_76195_, of(100.0F, SoundType.EMPTY)));
    // SAND
    public static final Block f_49992_ = register("sand", new Block(of(0.5F, SoundType.SAND)));
    // GRAVEL
    public static final Block f_49994_ = register("gravel", new Block(of(0.6F, SoundType.GRAVEL)));
    // OAK_LOG
    public static final Block f_49999_ = register("oak_log", new Block(of(2.0F, SoundType.f_56736_)));
    // SPRUCE_LOG
    public static final Block f_50000_ = register("spruce_log", new Block(of(2.0F, SoundType.f_56736_)));
    // BIRCH_LOG
    public static final Block f_50001_ = register("birch_log", new Block(of(2.0F, SoundType.f_56736_)));
    // JUNGLE_LOG
    public static final Block f_50002_ = register("jungle_log", new Block(of(2.0F, SoundType.f_56736_)));
    // ACACIA_LOG
    public static final Block f_50003_ = register("acacia_log", new Block(of(2.0F, SoundType.f_56736_)));
    // DARK_OAK_LOG
    public static final Block f_50004_ = register("dark_oak_log", new Block(of(2.0F, SoundType.f_56736_)));
    // GRASS
    public static final Block f_50034_ = register("grass", new Block(of(0.0F, SoundType.GRASS).noCollision().replaceable()));
    // OAK_LEAVES
    public static final Block f_50050_ = register("oak_leaves", new Block(of(0.2F, SoundType.GRASS).m_60955_()));
    // GLASS
    public static final Block f_50058_ = register("glass", new GlassBlock(of(0.3F, SoundType.GLASS).m_60955_()));
    // DISPENSER
    public static final Block f_50061_ = register("dispenser", new DispenserBlock(of(3.5F, SoundType.STONE)));
    // WHITE_BED
    public static final Block f_50066_ = register("white_bed", new BedBlock(of(0.2F, SoundType.f_56736_)));
    // RED_BED
    public static final Block f_50028_ = register("red_bed", new BedBlock(of(0.2F, SoundType.f_56736_)));
    // WHITE_WOOL
    public static final Block f_50041_ = register("white_wool", new Block(of(0.8F, SoundType.WOOL)));
    // DANDELION
    public static final Block f_50111_ = register("dandelion", new FlowerBlock(of(0.0F, SoundType.GRASS)));
    // POPPY
    public static final Block f_50112_ = register("poppy", new FlowerBlock(of(0.0F, SoundType.GRASS)));
    // BRICKS
    public static final Block f_50076_ = register("bricks", new Block(of(2.0F, SoundType.STONE)));
    // BOOKSHELF
    public static final Block f_50078_ = register("bookshelf", new Block(of(1.5F, SoundType.f_56736_)));
    // MOSSY_COBBLESTONE
    public static final Block f_50079_ = register("mossy_cobblestone", new Block(of(2.0F, SoundType.STONE)));
    // OBSIDIAN
    public static final Block f_50080_ = register("obsidian", new Block(of(50.0F, SoundType.STONE)));
    // TORCH
    public static final Block f_50081_ = register("torch", new TorchBlock(of(0.0F, SoundType.f_56736_)));
    // WALL_TORCH
    public static final Block f_50082_ = register("wall_torch", new WallTorchBlock(of(0.0F, SoundType.f_56736_)));
    // FIRE
    public static final Block f_50083_ = register("fire", new Block(of(0.0F, SoundType.WOOL).noCollision().replaceable()));
    // SOUL_FIRE
    public static final Block f_50084_ = register("soul_fire", new Block(of(0.0F, SoundType.WOOL).noCollision().replaceable()));
    // SPAWNER
    public static final Block f_50085_ = register("spawner", new Block(of(5.0F, SoundType.METAL).m_60955_()));
    // OAK_STAIRS
    public static final Block f_50086_ = register("oak_stairs", new StairBlock(of(2.0F, SoundType.f_56736_)));
    // CHEST
    public static final Block f_50087_ = register("chest", new ChestBlock(of(2.5F, SoundType.f_56736_)));
    // REDSTONE_WIRE
    public static final Block f_50088_ = register("redstone_wire", new RedStoneWireBlock(of(0.0F, SoundType.STONE)));
    // CRAFTING_TABLE
    public static final Block f_50091_ = register("crafting_table", new Block(of(2.5F, SoundType.f_56736_)));
    // FURNACE
    public static final Block f_50094_ = register("furnace", new AbstractFurnaceBlock(of(3.5F, SoundType.STONE)));
    // OAK_SIGN
    public static final Block f_50095_ = register("oak_sign", new StandingSignBlock(of(1.0F, SoundType.f_56736_)));
    // OAK_DOOR
    public static final Block f_50154_ = register("oak_door", new DoorBlock(of(3.0F, SoundType.f_56736_).m_60955_()));
    // LADDER
    public static final Block f_50155_ = register("ladder", new LadderBlock(of(0.4F, SoundType.f_56736_).m_60955_()));
    // OAK_WALL_SIGN
    public static final Block f_50158_ = register("oak_wall_sign", new WallSignBlock(of(1.0F, SoundType.f_56736_)));
    // LEVER
    public static final Block f_50164_ = register("lever", new LeverBlock(of(0.5F, SoundType.STONE).noCollision()));
    // REDSTONE_TORCH
    public static final Block f_50174_ = register("redstone_torch", new TorchBlock(of(0.0F, SoundType.f_56736_)));
    // REDSTONE_WALL_TORCH
    public static final Block f_50123_ = register("redstone_wall_torch", new WallTorchBlock(of(0.0F, SoundType.f_56736_)));
    // STONE_BUTTON
    public static final Block f_50124_ = register("stone_button", new ButtonBlock(of(0.5F, SoundType.STONE).noCollision()));
    // CACTUS
    public static final Block f_50128_ = register("cactus", new Block(of(0.4F, SoundType.WOOL).m_60955_()));
    // OAK_FENCE
    public static final Block f_50132_ = register("oak_fence", new FenceBlock(of(2.0F, SoundType.f_56736_)));
    // NETHERRACK
    public static final Block f_50134_ = register("netherrack", new Block(of(0.4F, SoundType.STONE)));
    // SOUL_SAND
    public static final Block f_50135_ = register("soul_sand", new Block(of(0.5F, SoundType.SAND)));
    // SOUL_SOIL
    public static final Block f_50136_ = register("soul_soil", new Block(of(0.5F, SoundType.SAND)));
    // SOUL_TORCH
    public static final Block f_50139_ = register("soul_torch", new TorchBlock(of(0.0F, SoundType.f_56736_)));
    // SOUL_WALL_TORCH
    public static final Block f_50140_ = register("soul_wall_torch", new WallTorchBlock(of(0.0F, SoundType.f_56736_)));
    // NETHER_PORTAL
    public static final Block f_50142_ = register("nether_portal", new Block(of(-1.0F, SoundType.GLASS).noCollision()));
    // IRON_BARS
    public static final Block f_50183_ = register("iron_bars", new Block(of(5.0F, SoundType.METAL).m_60955_()));
    // CHAIN
    public static final Block f_50184_ = register("chain", new Block(of(5.0F, SoundType.METAL).m_60955_()));
    // GLASS_PANE
    public static final Block f_50185_ = register("glass_pane", new Block(of(0.3F, SoundType.GLASS).m_60955_()));
    // VINE
    public static final Block f_50191_ = register("vine", new VineBlock(of(0.2F, SoundType.GRASS)));
    // OAK_FENCE_GATE
    public static final Block f_50192_ = register("oak_fence_gate", new FenceGateBlock(of(2.0F, SoundType.f_56736_)));
    // RED_STAINED_GLASS
    public static final Block f_50214_ = register("red_stained_glass", new Block(of(0.3F, SoundType.GLASS).m_60955_()));
    // OAK_TRAPDOOR
    public static final Block f_50216_ = register("oak_trapdoor", new TrapDoorBlock(of(3.0F, SoundType.f_56736_).m_60955_()));
    // STONE_BRICKS
    public static final Block f_50222_ = register("stone_bricks", new Block(of(1.5F, SoundType.STONE)));
    // MOSSY_STONE_BRICKS
    public static final Block f_50223_ = register("mossy_stone_bricks", new Block(of(1.5F, SoundType.STONE)));
    // BREWING_STAND
    public static final Block f_50255_ = register("brewing_stand", new BrewingStandBlock(of(0.5F, SoundType.METAL).m_60955_()));
    // END_PORTAL
    public static final Block f_50257_ = register("end_portal", new Block(of(-1.0F, SoundType.GLASS).noCollision()));
    // END_PORTAL_FRAME
    public static final Block f_50258_ = register("end_portal_frame", new Block(of(-1.0F, SoundType.GLASS)));
    // COBBLESTONE_WALL
    public static final Block f_50274_ = register("cobblestone_wall", new WallBlock(of(2.0F, SoundType.STONE)));
    // FLOWER_POT
    public static final Block f_50276_ = register("flower_pot", new Block(of(0.0F, SoundType.STONE).m_60955_()));
    // PLAYER_HEAD
    public static final Block f_50316_ = register("player_head", new SkullBlock(of(1.0F, SoundType.STONE)));
    // PLAYER_WALL_HEAD
    public static final Block f_50317_ = register("player_wall_head", new WallSkullBlock(of(1.0F, SoundType.STONE)));
    // ANVIL
    public static final Block f_50322_ = register("anvil", new Block(of(5.0F, SoundType.METAL)));
    // CHIPPED_ANVIL
    public static final Block f_50323_ = register("chipped_anvil", new Block(of(5.0F, SoundType.METAL)));
    // DAMAGED_ANVIL
    public static final Block f_50324_ = register("damaged_anvil", new Block(of(5.0F, SoundType.METAL)));
    // HOPPER
    public static final Block f_50332_ = register("hopper", new HopperBlock(of(3.0F, SoundType.METAL).m_60955_()));
    // WHITE_CARPET
    public static final Block f_50336_ = register("white_carpet", new CarpetBlock(of(0.1F, SoundType.WOOL)));
    // RED_CARPET
    public static final Block f_50350_ = register("red_carpet", new CarpetBlock(of(0.1F, SoundType.WOOL)));
    // BLACK_CARPET
    public static final Block f_50351_ = register("black_carpet", new CarpetBlock(of(0.1F, SoundType.WOOL)));
    // RED_STAINED_GLASS_PANE
    public static final Block f_50370_ = register("red_stained_glass_pane", new StainedGlassPaneBlock(of(0.3F, SoundType.GLASS).m_60955_()));
    // OAK_SLAB
    public static final Block f_50398_ = register("oak_slab", new SlabBlock(of(2.0F, SoundType.f_56736_)));
    // END_GATEWAY
    public static final Block f_50446_ = register("end_gateway", new Block(of(-1.0F, SoundType.GLASS).noCollision()));
    // MAGMA_BLOCK
    public static final Block f_50450_ = register("magma_block", new Block(of(0.5F, SoundType.STONE)));
    // SHULKER_BOX
    public static final Block f_50456_ = register("shulker_box", new ShulkerBoxBlock(of(2.0F, SoundType.STONE).m_60955_()));
    // SCAFFOLDING
    public static final Block f_50616_ = register("scaffolding", new ScaffoldingBlock(of(0.0F, SoundType.f_56736_).m_60955_()));
    // LOOM
    public static final Block f_50617_ = register("loom", new Block(of(2.5F, SoundType.f_56736_)));
    // BARREL
    public static final Block f_50618_ = register("barrel", new BarrelBlock(of(2.5F, SoundType.f_56736_)));
    // SMOKER
    public static final Block f_50619_ = register("smoker", new AbstractFurnaceBlock(of(3.5F, SoundType.STONE)));
    // BLAST_FURNACE
    public static final Block f_50620_ = register("blast_furnace", new AbstractFurnaceBlock(of(3.5F, SoundType.STONE)));
    // CARTOGRAPHY_TABLE
    public static final Block f_50621_ = register("cartography_table", new Block(of(2.5F, SoundType.f_56736_)));
    // FLETCHING_TABLE
    public static final Block f_50622_ = register("fletching_table", new Block(of(2.5F, SoundType.f_56736_)));
    // GRINDSTONE
    public static final Block f_50623_ = register("grindstone", new Block(of(2.0F, SoundType.STONE)));
    // SMITHING_TABLE
    public static final Block f_50625_ = register("smithing_table", new Block(of(2.5F, SoundType.f_56736_)));
    // STONECUTTER
    public static final Block f_50679_ = register("stonecutter", new Block(of(3.5F, SoundType.STONE)));
    // BELL
    public static final Block f_50680_ = register("bell", new Block(of(5.0F, SoundType.METAL)));
    // LANTERN
    public static final Block f_50681_ = register("lantern", new LanternBlock(of(3.5F, SoundType.METAL).m_60955_()));
    // SOUL_LANTERN
    public static final Block f_50682_ = register("soul_lantern", new LanternBlock(of(3.5F, SoundType.METAL).m_60955_()));
    // CRIMSON_STEM
    public static final Block f_50695_ = register("crimson_stem", new Block(of(2.0F, SoundType.f_56736_)));
    // CRIMSON_PLANKS
    public static final Block f_50655_ = register("crimson_planks", new Block(of(2.0F, SoundType.f_56736_)));
    // CRIMSON_SLAB
    public static final Block f_50657_ = register("crimson_slab", new SlabBlock(of(2.0F, SoundType.f_56736_)));
    // CRIMSON_FENCE
    public static final Block f_50661_ = register("crimson_fence", new FenceBlock(of(2.0F, SoundType.f_56736_)));
    // CRIMSON_TRAPDOOR
    public static final Block f_50663_ = register("crimson_trapdoor", new TrapDoorBlock(of(3.0F, SoundType.f_56736_).m_60955_()));
    // CRIMSON_FENCE_GATE
    public static final Block f_50665_ = register("crimson_fence_gate", new FenceGateBlock(of(2.0F, SoundType.f_56736_)));
    // CRIMSON_STAIRS
    public static final Block f_50667_ = register("crimson_stairs", new StairBlock(of(2.0F, SoundType.f_56736_)));
    // CRIMSON_DOOR
    public static final Block f_50671_ = register("crimson_door", new DoorBlock(of(3.0F, SoundType.f_56736_).m_60955_()));
    // CRYING_OBSIDIAN
    public static final Block f_50723_ = register("crying_obsidian", new Block(of(50.0F, SoundType.STONE)));
    // BLACKSTONE
    public static final Block f_50730_ = register("blackstone", new Block(of(1.5F, SoundType.STONE)));
    // BLACKSTONE_STAIRS
    public static final Block f_50731_ = register("blackstone_stairs", new StairBlock(of(1.5F, SoundType.STONE)));
    // BLACKSTONE_WALL
    public static final Block f_50732_ = register("blackstone_wall", new WallBlock(of(1.5F, SoundType.STONE)));
    // BLACKSTONE_SLAB
    public static final Block f_50733_ = register("blackstone_slab", new SlabBlock(of(2.0F, SoundType.STONE)));
    // POLISHED_BLACKSTONE_BRICKS
    public static final Block f_50735_ = register("polished_blackstone_bricks", new Block(of(1.5F, SoundType.STONE)));
    // TUFF
    public static final Block f_152496_ = register("tuff", new Block(of(1.5F, SoundType.STONE)));
    // POWDER_SNOW
    public static final Block f_152499_ = register("powder_snow", new Block(of(0.25F, SoundType.WOOL).noCollision()));
    // ROOTED_DIRT
    public static final Block f_152549_ = register("rooted_dirt", new Block(of(0.5F, SoundType.GRAVEL)));
    // DEEPSLATE
    public static final Block f_152550_ = register("deepslate", new Block(of(3.0F, SoundType.STONE)));
    // COBBLED_DEEPSLATE
    public static final Block f_152555_ = register("cobbled_deepslate", new Block(of(3.5F, SoundType.STONE)));
    // DEEPSLATE_BRICKS
    public static final Block f_152589_ = register("deepslate_bricks", new Block(of(3.5F, SoundType.STONE)));
    // MUD
    public static final Block f_220864_ = register("mud", new Block(of(0.5F, SoundType.GRAVEL)));
    // CHERRY_LOG
    public static final Block f_271170_ = register("cherry_log", new Block(of(2.0F, SoundType.f_56736_)));

    private Blocks() {
    }

    private static BlockBehaviour.Properties of(float strength, SoundType sound) {
        return BlockBehaviour.Properties.m_284310_().m_60978_(strength).m_60918_(sound);
    }

    private static <T extends Block> T register(String id, T block) {
        return Registry.m_122965_(BuiltInRegistries.BLOCK, new ResourceLocation(id), block);
    }
}
