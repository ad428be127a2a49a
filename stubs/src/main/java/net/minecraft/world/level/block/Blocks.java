// Stand-in for the game's net.minecraft.world.level.block.Blocks: the block constants the mod names, registered
// in BuiltInRegistries.BLOCK under their minecraft: ids, with their vanilla block tags among these blocks.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlastFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.entity.SmokerBlockEntity;
import net.minecraft.world.level.material.Fluids;

/**
 * Most constants here are plain Block instances where the game uses dedicated subclasses, such as
 * ChestBlock, FurnaceBlock or BarrelBlock. Only the base Block behaviour applies to them, and each
 * block's traits come just from the few Properties flags set on it.
 */
public final class Blocks {
    /**
     * AIR is a plain Block marked by air(), whereas the game registers it as an AirBlock.
     */
    public static final Block AIR = register("air", new Block(Block.Properties.of().air()));
    public static final Block AMETHYST_BLOCK = register("amethyst_block", new Block(Block.Properties.of()));
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", new Block(Block.Properties.of()));
    public static final Block AZALEA = register("azalea", new Block(Block.Properties.of().noOcclusion()));
    public static final Block BAMBOO = register("bamboo", new Block(Block.Properties.of().noOcclusion()));
    /**
     * Here the block entity comes from a Properties.blockEntity factory. In the game, Properties
     * has no such setter, and the block class itself creates its block entity through EntityBlock.
     */
    public static final Block BARREL = register("barrel", new Block(Block.Properties.of().blockEntity(BarrelBlockEntity::new)));
    public static final Block BARRIER = register("barrier", new Block(Block.Properties.of()));
    public static final Block BEACON = register("beacon", new Block(Block.Properties.of()));
    public static final Block BEDROCK = register("bedrock", new Block(Block.Properties.of()));
    /**
     * This BedBlock takes no colour, whereas the game's BedBlock constructor takes a DyeColor
     * along with the properties.
     */
    public static final Block RED_BED = register("red_bed", new BedBlock(Block.Properties.of()));
    public static final Block BEE_NEST = register("bee_nest", new Block(Block.Properties.of()));
    public static final Block BELL = register("bell", new Block(Block.Properties.of().noOcclusion()));
    public static final Block BLAST_FURNACE = register("blast_furnace", new Block(Block.Properties.of().blockEntity(BlastFurnaceBlockEntity::new)));
    public static final Block BONE_BLOCK = register("bone_block", new Block(Block.Properties.of()));
    public static final Block BOOKSHELF = register("bookshelf", new Block(Block.Properties.of()));
    public static final Block BREWING_STAND = register("brewing_stand", new Block(Block.Properties.of().noOcclusion()));
    public static final Block BROWN_MUSHROOM = register("brown_mushroom", new Block(Block.Properties.of().noCollision()));
    public static final Block BROWN_MUSHROOM_BLOCK = register("brown_mushroom_block", new Block(Block.Properties.of()));
    public static final Block BUDDING_AMETHYST = register("budding_amethyst", new Block(Block.Properties.of()));
    public static final Block CACTUS = register("cactus", new Block(Block.Properties.of().noOcclusion()));
    public static final Block CAKE = register("cake", new Block(Block.Properties.of().noOcclusion()));
    public static final Block CALCITE = register("calcite", new Block(Block.Properties.of()));
    public static final Block CALIBRATED_SCULK_SENSOR = register("calibrated_sculk_sensor", new Block(Block.Properties.of().noOcclusion()));
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(Block.Properties.of()));
    public static final Block CARTOGRAPHY_TABLE = register("cartography_table", new Block(Block.Properties.of()));
    public static final Block CARVED_PUMPKIN = register("carved_pumpkin", new Block(Block.Properties.of()));
    public static final Block CAULDRON = register("cauldron", new Block(Block.Properties.of().noOcclusion()));
    public static final Block CHEST = register("chest", new Block(Block.Properties.of().noOcclusion().blockEntity(ChestBlockEntity::new)));
    public static final Block CHISELED_BOOKSHELF = register("chiseled_bookshelf", new Block(Block.Properties.of()));
    public static final Block CHORUS_FLOWER = register("chorus_flower", new Block(Block.Properties.of().noOcclusion()));
    public static final Block CHORUS_PLANT = register("chorus_plant", new Block(Block.Properties.of().noOcclusion()));
    public static final Block CLAY = register("clay", new Block(Block.Properties.of()));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(Block.Properties.of()));
    public static final Block COBWEB = register("cobweb", new Block(Block.Properties.of().noCollision()));
    public static final Block COMMAND_BLOCK = register("command_block", new Block(Block.Properties.of()));
    public static final Block COMPARATOR = register("comparator", new Block(Block.Properties.of().noOcclusion()));
    public static final Block COMPOSTER = register("composter", new ComposterBlock(Block.Properties.of()));
    public static final Block CRAFTER = register("crafter", new Block(Block.Properties.of()));
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(Block.Properties.of()));
    public static final Block CRIMSON_FUNGUS = register("crimson_fungus", new Block(Block.Properties.of().noCollision()));
    public static final Block CRIMSON_ROOTS = register("crimson_roots", new Block(Block.Properties.of().noCollision().replaceable()));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", new Block(Block.Properties.of()));
    public static final Block DARK_PRISMARINE = register("dark_prismarine", new Block(Block.Properties.of()));
    public static final Block DAYLIGHT_DETECTOR = register("daylight_detector", new Block(Block.Properties.of().noOcclusion()));
    public static final Block DECORATED_POT = register("decorated_pot", new Block(Block.Properties.of().noOcclusion()));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", new Block(Block.Properties.of()));
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", new Block(Block.Properties.of()));
    public static final Block DIAMOND_BLOCK = register("diamond_block", new Block(Block.Properties.of()));
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block(Block.Properties.of()));
    public static final Block DIRT = register("dirt", new Block(Block.Properties.of()));
    public static final Block DIRT_PATH = register("dirt_path", new Block(Block.Properties.of().noOcclusion()));
    public static final Block DISPENSER = register("dispenser", new Block(Block.Properties.of()));
    public static final Block DRAGON_EGG = register("dragon_egg", new FallingBlock(Block.Properties.of().noOcclusion()));
    public static final Block DRAGON_HEAD = register("dragon_head", new Block(Block.Properties.of().noOcclusion()));
    public static final Block DRAGON_WALL_HEAD = register("dragon_wall_head", new Block(Block.Properties.of().noOcclusion()));
    public static final Block DRIED_KELP_BLOCK = register("dried_kelp_block", new Block(Block.Properties.of()));
    public static final Block DRIPSTONE_BLOCK = register("dripstone_block", new Block(Block.Properties.of()));
    public static final Block DROPPER = register("dropper", new Block(Block.Properties.of()));
    public static final Block EMERALD_BLOCK = register("emerald_block", new Block(Block.Properties.of()));
    public static final Block EMERALD_ORE = register("emerald_ore", new Block(Block.Properties.of()));
    public static final Block ENCHANTING_TABLE = register("enchanting_table", new Block(Block.Properties.of().noOcclusion()));
    public static final Block ENDER_CHEST = register("ender_chest", new Block(Block.Properties.of().noOcclusion()));
    public static final Block END_GATEWAY = register("end_gateway", new Block(Block.Properties.of().noCollision()));
    public static final Block END_PORTAL_FRAME = register("end_portal_frame", new Block(Block.Properties.of().noOcclusion()));
    public static final Block END_ROD = register("end_rod", new Block(Block.Properties.of().noOcclusion()));
    public static final Block END_STONE = register("end_stone", new Block(Block.Properties.of()));
    public static final Block END_STONE_BRICKS = register("end_stone_bricks", new Block(Block.Properties.of()));
    public static final Block FARMLAND = register("farmland", new Block(Block.Properties.of().noOcclusion()));
    public static final Block FLETCHING_TABLE = register("fletching_table", new Block(Block.Properties.of()));
    public static final Block FLOWERING_AZALEA = register("flowering_azalea", new Block(Block.Properties.of().noOcclusion()));
    public static final Block FURNACE = register("furnace", new Block(Block.Properties.of().blockEntity(FurnaceBlockEntity::new)));
    public static final Block GLASS_PANE = register("glass_pane", new Block(Block.Properties.of().noOcclusion()));
    public static final Block GLOWSTONE = register("glowstone", new Block(Block.Properties.of()));
    public static final Block GLOW_LICHEN = register("glow_lichen", new Block(Block.Properties.of().noCollision().replaceable()));
    public static final Block GOLD_BLOCK = register("gold_block", new Block(Block.Properties.of()));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Block.Properties.of()));
    public static final Block GRAVEL = register("gravel", new FallingBlock(Block.Properties.of()));
    public static final Block GRINDSTONE = register("grindstone", new Block(Block.Properties.of().noOcclusion()));
    public static final Block HAY_BLOCK = register("hay_block", new Block(Block.Properties.of()));
    public static final Block HONEY_BLOCK = register("honey_block", new Block(Block.Properties.of().noOcclusion()));
    public static final Block HOPPER = register("hopper", new Block(Block.Properties.of().noOcclusion()));
    public static final Block IRON_BLOCK = register("iron_block", new Block(Block.Properties.of()));
    public static final Block IRON_DOOR = register("iron_door", new DoorBlock(Block.Properties.of()));
    public static final Block JACK_O_LANTERN = register("jack_o_lantern", new Block(Block.Properties.of()));
    public static final Block JUKEBOX = register("jukebox", new Block(Block.Properties.of().blockEntity(JukeboxBlockEntity::new)));
    public static final Block LANTERN = register("lantern", new Block(Block.Properties.of().noOcclusion()));
    public static final Block LAPIS_BLOCK = register("lapis_block", new Block(Block.Properties.of()));
    public static final Block LECTERN = register("lectern", new Block(Block.Properties.of().noOcclusion()));
    public static final Block LEVER = register("lever", new Block(Block.Properties.of().noCollision()));
    public static final Block LIGHT = register("light", new Block(Block.Properties.of().noCollision().replaceable()));
    public static final Block LODESTONE = register("lodestone", new Block(Block.Properties.of()));
    public static final Block LOOM = register("loom", new Block(Block.Properties.of()));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Block.Properties.of()));
    public static final Block MANGROVE_ROOTS = register("mangrove_roots", new Block(Block.Properties.of()));
    public static final Block MELON = register("melon", new Block(Block.Properties.of()));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block(Block.Properties.of()));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(Block.Properties.of()));
    public static final Block MUSHROOM_STEM = register("mushroom_stem", new Block(Block.Properties.of()));
    public static final Block NETHERITE_BLOCK = register("netherite_block", new Block(Block.Properties.of()));
    public static final Block NETHERRACK = register("netherrack", new Block(Block.Properties.of()));
    public static final Block NETHER_QUARTZ_ORE = register("nether_quartz_ore", new Block(Block.Properties.of()));
    public static final Block NOTE_BLOCK = register("note_block", new Block(Block.Properties.of()));
    public static final Block OAK_FENCE = register("oak_fence", new Block(Block.Properties.of().noOcclusion()));
    public static final Block OBSERVER = register("observer", new Block(Block.Properties.of()));
    public static final Block OBSIDIAN = register("obsidian", new Block(Block.Properties.of()));
    public static final Block OCHRE_FROGLIGHT = register("ochre_froglight", new Block(Block.Properties.of()));
    public static final Block PEARLESCENT_FROGLIGHT = register("pearlescent_froglight", new Block(Block.Properties.of()));
    public static final Block PISTON = register("piston", new Block(Block.Properties.of()));
    public static final Block POPPY = register("poppy", new Block(Block.Properties.of().noCollision()));
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", new Block(Block.Properties.of().noOcclusion()));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(Block.Properties.of().noCollision()));
    public static final Block PRISMARINE = register("prismarine", new Block(Block.Properties.of()));
    public static final Block PRISMARINE_BRICKS = register("prismarine_bricks", new Block(Block.Properties.of()));
    public static final Block PUMPKIN = register("pumpkin", new Block(Block.Properties.of()));
    public static final Block PURPUR_BLOCK = register("purpur_block", new Block(Block.Properties.of()));
    public static final Block PURPUR_PILLAR = register("purpur_pillar", new Block(Block.Properties.of()));
    public static final Block PURPUR_SLAB = register("purpur_slab", new Block(Block.Properties.of().noOcclusion()));
    public static final Block PURPUR_STAIRS = register("purpur_stairs", new Block(Block.Properties.of().noOcclusion()));
    public static final Block RAW_COPPER_BLOCK = register("raw_copper_block", new Block(Block.Properties.of()));
    public static final Block RAW_IRON_BLOCK = register("raw_iron_block", new Block(Block.Properties.of()));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(Block.Properties.of()));
    public static final Block REDSTONE_LAMP = register("redstone_lamp", new Block(Block.Properties.of()));
    public static final Block REDSTONE_TORCH = register("redstone_torch", new Block(Block.Properties.of().noCollision()));
    public static final Block REDSTONE_WIRE = register("redstone_wire", new Block(Block.Properties.of().noCollision()));
    public static final Block RED_MUSHROOM = register("red_mushroom", new Block(Block.Properties.of().noCollision()));
    public static final Block RED_MUSHROOM_BLOCK = register("red_mushroom_block", new Block(Block.Properties.of()));
    public static final Block RED_SANDSTONE = register("red_sandstone", new Block(Block.Properties.of()));
    public static final Block REPEATER = register("repeater", new Block(Block.Properties.of().noOcclusion()));
    public static final Block RESPAWN_ANCHOR = register("respawn_anchor", new Block(Block.Properties.of()));
    public static final Block SAND = register("sand", new FallingBlock(Block.Properties.of()));
    public static final Block SANDSTONE = register("sandstone", new Block(Block.Properties.of()));
    public static final Block SANDSTONE_SLAB = register("sandstone_slab", new Block(Block.Properties.of().noOcclusion()));
    public static final Block SCULK = register("sculk", new Block(Block.Properties.of()));
    public static final Block SCULK_SENSOR = register("sculk_sensor", new Block(Block.Properties.of().noOcclusion()));
    public static final Block SCULK_SHRIEKER = register("sculk_shrieker", new Block(Block.Properties.of().noOcclusion()));
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(Block.Properties.of()));
    public static final Block SHROOMLIGHT = register("shroomlight", new Block(Block.Properties.of()));
    public static final Block SLIME_BLOCK = register("slime_block", new Block(Block.Properties.of()));
    public static final Block SMITHING_TABLE = register("smithing_table", new Block(Block.Properties.of()));
    public static final Block SMOKER = register("smoker", new Block(Block.Properties.of().blockEntity(SmokerBlockEntity::new)));
    public static final Block SMOOTH_BASALT = register("smooth_basalt", new Block(Block.Properties.of()));
    public static final Block SNOW = register("snow", new Block(Block.Properties.of().noCollision().replaceable()));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(Block.Properties.of()));
    /**
     * Nothing tells this block apart from CAMPFIRE but its id, whereas in the game the soul
     * campfire differs in the fire damage passed to its constructor.
     */
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new CampfireBlock(Block.Properties.of()));
    public static final Block SOUL_LANTERN = register("soul_lantern", new Block(Block.Properties.of().noOcclusion()));
    public static final Block SOUL_SAND = register("soul_sand", new Block(Block.Properties.of().noOcclusion()));
    public static final Block SOUL_SOIL = register("soul_soil", new Block(Block.Properties.of()));
    public static final Block SOUL_TORCH = register("soul_torch", new Block(Block.Properties.of().noCollision()));
    public static final Block SPAWNER = register("spawner", new Block(Block.Properties.of()));
    public static final Block SPONGE = register("sponge", new Block(Block.Properties.of()));
    public static final Block STICKY_PISTON = register("sticky_piston", new Block(Block.Properties.of()));
    public static final Block STONE = register("stone", new Block(Block.Properties.of()));
    public static final Block STONECUTTER = register("stonecutter", new Block(Block.Properties.of().noOcclusion()));
    public static final Block STRUCTURE_BLOCK = register("structure_block", new Block(Block.Properties.of()));
    public static final Block SUGAR_CANE = register("sugar_cane", new Block(Block.Properties.of().noCollision()));
    public static final Block SUSPICIOUS_GRAVEL = register("suspicious_gravel", new Block(Block.Properties.of()));
    public static final Block SUSPICIOUS_SAND = register("suspicious_sand", new Block(Block.Properties.of()));
    public static final Block TARGET = register("target", new Block(Block.Properties.of()));
    public static final Block TNT = register("tnt", new Block(Block.Properties.of()));
    public static final Block TORCH = register("torch", new Block(Block.Properties.of().noCollision()));
    public static final Block TRAPPED_CHEST = register("trapped_chest", new Block(Block.Properties.of().noOcclusion().blockEntity(ChestBlockEntity::new)));
    public static final Block TRIPWIRE_HOOK = register("tripwire_hook", new Block(Block.Properties.of().noCollision()));
    public static final Block VERDANT_FROGLIGHT = register("verdant_froglight", new Block(Block.Properties.of()));
    public static final Block VINE = register("vine", new Block(Block.Properties.of().noCollision().replaceable()));
    public static final Block WALL_TORCH = register("wall_torch", new Block(Block.Properties.of().noCollision()));
    public static final Block WARPED_FUNGUS = register("warped_fungus", new Block(Block.Properties.of().noCollision()));
    public static final Block WARPED_ROOTS = register("warped_roots", new Block(Block.Properties.of().noCollision().replaceable()));
    /**
     * Water is a plain Block given the fluid through liquid(Fluids.WATER). In the game, water is a
     * LiquidBlock that holds its flowing fluid, and Properties.liquid takes no argument.
     */
    public static final Block WATER = register("water", new Block(Block.Properties.of().liquid(Fluids.WATER)));
    public static final Block WET_SPONGE = register("wet_sponge", new Block(Block.Properties.of()));

    static {
        // The game fills tags from data packs when they load, not from Blocks. Here each tag is
        // bound once, when this class initialises, to exactly the blocks listed. Game members that
        // are not defined here are therefore absent; for example, red sand is missing from SAND.
        BuiltInRegistries.BLOCK.bindTag(BlockTags.SAND, List.of(SAND, SUSPICIOUS_SAND));
        BuiltInRegistries.BLOCK.bindTag(BlockTags.DIRT, List.of(DIRT, GRASS_BLOCK, COARSE_DIRT, MOSS_BLOCK));
        BuiltInRegistries.BLOCK.bindTag(BlockTags.BASE_STONE_OVERWORLD, List.of(STONE));
        BuiltInRegistries.BLOCK.bindTag(BlockTags.BASE_STONE_NETHER, List.of(NETHERRACK));
        BuiltInRegistries.BLOCK.bindTag(BlockTags.FENCES, List.of(OAK_FENCE));
        BuiltInRegistries.BLOCK.bindTag(BlockTags.CAMPFIRES, List.of(CAMPFIRE, SOUL_CAMPFIRE));
        BuiltInRegistries.BLOCK.bindTag(BlockTags.DOORS, List.of(IRON_DOOR));
        BuiltInRegistries.BLOCK.bindTag(BlockTags.SOUL_FIRE_BASE_BLOCKS, List.of(SOUL_SAND, SOUL_SOIL));
        BuiltInRegistries.BLOCK.bindTag(BlockTags.FLOWERS, List.of(FLOWERING_AZALEA, POPPY));
        BuiltInRegistries.BLOCK.bindTag(BlockTags.SMALL_FLOWERS, List.of(POPPY));
        BuiltInRegistries.BLOCK.bindTag(BlockTags.IMPERMEABLE, List.of(BARRIER));
        // These member lists are small subsets of the game's tags, so a block left out of a list
        // tests as untagged here even when the game's tag holds it.
        BuiltInRegistries.BLOCK.bindTag(BlockTags.ENDERMAN_HOLDABLE, List.of(GRASS_BLOCK, DIRT, COARSE_DIRT,
                MOSS_BLOCK, SAND, GRAVEL, CLAY, PUMPKIN, CARVED_PUMPKIN, MELON, RED_MUSHROOM, BROWN_MUSHROOM,
                CRIMSON_FUNGUS, CRIMSON_ROOTS, WARPED_FUNGUS, WARPED_ROOTS, CACTUS, TNT));
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_SHOVEL, List.of(CLAY, DIRT, COARSE_DIRT, FARMLAND,
                GRASS_BLOCK, GRAVEL, SAND, SUSPICIOUS_SAND, SUSPICIOUS_GRAVEL, SNOW_BLOCK, SNOW, SOUL_SAND,
                SOUL_SOIL, DIRT_PATH));
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE, List.of(STONE, SANDSTONE, RED_SANDSTONE,
                SANDSTONE_SLAB, OBSIDIAN, CRYING_OBSIDIAN, NETHERRACK, END_STONE, END_STONE_BRICKS, DIAMOND_ORE,
                DEEPSLATE_DIAMOND_ORE, EMERALD_ORE, DEEPSLATE_EMERALD_ORE, NETHER_QUARTZ_ORE, DIAMOND_BLOCK,
                EMERALD_BLOCK, IRON_BLOCK, GOLD_BLOCK, LAPIS_BLOCK, REDSTONE_BLOCK, NETHERITE_BLOCK, RAW_IRON_BLOCK,
                RAW_COPPER_BLOCK, ANCIENT_DEBRIS, AMETHYST_BLOCK, BUDDING_AMETHYST, CALCITE, DRIPSTONE_BLOCK,
                POINTED_DRIPSTONE, SMOOTH_BASALT, MAGMA_BLOCK, PRISMARINE, PRISMARINE_BRICKS, DARK_PRISMARINE,
                PURPUR_BLOCK, PURPUR_PILLAR, PURPUR_SLAB, PURPUR_STAIRS, MOSSY_COBBLESTONE, FURNACE, BLAST_FURNACE,
                SMOKER, DISPENSER, DROPPER, OBSERVER, HOPPER, CAULDRON, BREWING_STAND, IRON_DOOR, LANTERN,
                SOUL_LANTERN, SPAWNER, STONECUTTER, GRINDSTONE, LODESTONE, BELL, ENCHANTING_TABLE, ENDER_CHEST,
                RESPAWN_ANCHOR, PISTON, STICKY_PISTON, BONE_BLOCK, CRAFTER));
    }

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK,
                ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)), block);
    }
}
