package net.quaneria.friendlyenderman.entity;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.quaneria.friendlyenderman.FriendlyEnderman;
import net.quaneria.friendlyenderman.entity.custom.FEnderman;
import net.quaneria.friendlyenderman.entity.speech.Situations;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.jspecify.annotations.Nullable;

public final class EndyEvents {

    /**
     * Maps an item path such as "cooked_beef" to its group name such as "meat".
     */
    private static final Map<String, String> FOOD_GROUPS = new HashMap<>();
    static {
        String[][] groups = {
                {"meat", "cooked_beef", "cooked_porkchop", "cooked_chicken", "cooked_mutton", "cooked_rabbit"},
                {"raw_meat", "beef", "porkchop", "chicken", "mutton", "rabbit"},
                {"fish", "cod", "salmon", "cooked_cod", "cooked_salmon", "tropical_fish"},
                {"baked", "bread", "baked_potato"},
                {"sweets", "cookie", "pumpkin_pie", "cake"},
                {"fruit", "apple", "sweet_berries", "glow_berries", "melon_slice"},
                {"veg", "carrot", "potato", "beetroot"},
                {"stew", "mushroom_stew", "rabbit_stew", "beetroot_soup", "suspicious_stew"},
                {"golden", "golden_apple", "enchanted_golden_apple", "golden_carrot"},
                {"weird", "spider_eye", "poisonous_potato", "pufferfish", "rotten_flesh"},
                {"honey", "honey_bottle"},
                {"kelp", "dried_kelp"}
        };
        // The first entry of each row is the group name and the rest are item paths. An item
        // listed in two rows would keep the later group.
        for (String[] g : groups) for (int i = 1; i < g.length; i++) FOOD_GROUPS.put(g[i], g[0]);
    }

    @Nullable public static String foodGroup(Item item) {
        // Only the path is compared, so an item from another namespace with a vanilla food's path
        // lands in the same group. Items in no group give null.
        return FOOD_GROUPS.get(BuiltInRegistries.ITEM.getKey(item).getPath());
    }

    /** [statKey, stat ids, step thresholds, unit word] */
    private record Milestone(String key, String[] stats, long[] steps, String unit) {}

    /**
     * Step thresholds are in the raw stat units. Distance stats count centimetres, so 100_000 is 1
     * km. Time stats count ticks: 72_000 is one hour, and 24_000 is one day, so 168_000 is 7 days.
     */
    private static final Milestone[] MILESTONES = {
            new Milestone("stat_walk", new String[]{"walk_one_cm", "sprint_one_cm"}, new long[]{100_000, 1_000_000, 10_000_000}, "km"),
            new Milestone("stat_swim", new String[]{"swim_one_cm"}, new long[]{100_000, 1_000_000}, "km"),
            new Milestone("stat_fly", new String[]{"aviate_one_cm"}, new long[]{100_000, 1_000_000, 10_000_000}, "km"),
            new Milestone("stat_ride", new String[]{"boat_one_cm", "horse_one_cm"}, new long[]{100_000, 1_000_000}, "km"),
            new Milestone("stat_play_time", new String[]{"play_time"}, new long[]{720_000, 3_600_000, 7_200_000}, "hours"),
            new Milestone("stat_sleep", new String[]{"sleep_in_bed"}, new long[]{10, 50, 100}, ""),
            new Milestone("stat_days_alive", new String[]{"time_since_death"}, new long[]{168_000, 720_000}, "days"),
            new Milestone("stat_mob_kills", new String[]{"mob_kills"}, new long[]{100, 500, 1000}, ""),
            new Milestone("stat_damage", new String[]{"damage_taken"}, new long[]{2000, 10000, 20000}, "hearts"),
            new Milestone("stat_deaths", new String[]{"deaths"}, new long[]{10, 50, 100}, ""),
            new Milestone("stat_jumps", new String[]{"jump"}, new long[]{1000, 10000, 100000}, ""),
            new Milestone("stat_sneak", new String[]{"sneak_time"}, new long[]{72_000, 720_000}, "hours"),
            new Milestone("stat_chests", new String[]{"open_chest"}, new long[]{100, 1000}, ""),
            new Milestone("stat_drops", new String[]{"drop"}, new long[]{500, 5000}, "")
    };

    private static final Map<String, Stat<Identifier>> CUSTOM_STATS = new HashMap<>();

    private static final Set<String> BOSSES = Set.of(
            "ender_dragon", "wither", "warden", "elder_guardian");

    private static final Set<String> GEAR = Set.of(
            "sword", "pickaxe", "axe", "shovel", "hoe", "spear",
            "helmet", "chestplate", "leggings", "boots");

    private static final Map<String, String> CRAFTS = new HashMap<>();
    static {
        String[][] map = {
                {"bow", "craft_bow"}, {"crossbow", "craft_bow"}, {"arrow", "craft_bow"}, {"spectral_arrow", "craft_bow"},
                {"shield", "craft_shield"}, {"mace", "craft_mace"},
                {"ender_chest", "craft_ender_chest"}, {"beacon", "craft_beacon"}, {"ender_eye", "craft_ender_eye"},
                {"golden_apple", "craft_golden_apple"}, {"golden_carrot", "craft_golden_apple"},
                {"cake", "craft_cake"}, {"cookie", "craft_cake"}, {"pumpkin_pie", "craft_cake"},
                {"firework_rocket", "craft_firework"}, {"firework_star", "craft_firework"},
                {"map", "craft_map"}, {"compass", "craft_map"}, {"clock", "craft_map"},
                {"spyglass", "craft_map"}, {"recovery_compass", "craft_map"}, {"decorated_pot", "craft_decorated_pot"}
        };
        // A later duplicate item would overwrite the earlier mapping. Several items share one
        // craft key, for example map, compass and clock all map to "craft_map".
        for (String[] m : map) CRAFTS.put(m[0], m[1]);
    }

    private static final Map<UUID, Long> TAKING_FROM_FURNACE = new HashMap<>();

    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    private static final long[] CATCH_UP_COUNTS = {
            10, 20, 30, 40, 50, 75, 100, 150, 200, 250, 300, 400, 500, 600, 750,
            900, 999, 1000, 1250, 1500, 2000, 2500, 3000, 4000, 5000, 6000, 7500,
            9000, 9999, 10000, 12500, 15000, 20000, 25000, 30000, 40000, 50000,
            60000, 75000, 90000, 99999, 100000
    };

    private static final Set<String> PLACE_FAMILIES = Set.of(
            "place_stairs_slabs", "place_stone", "place_copper", "place_colored",
            "place_wood", "place_fences", "place_coral", "place_banner",
            "place_leaves", "place_ore");

    private static final Map<String, String> PLACE_EXACT = new HashMap<>();
    static {
        // Each of these blocks gets a key of its own, named "place_" plus the block path.
        for (String k : new String[]{"crafting_table", "furnace", "smoker", "blast_furnace",
                "enchanting_table", "brewing_stand", "stonecutter", "loom", "smithing_table",
                "grindstone", "cartography_table", "fletching_table", "composter", "lectern",
                "crafter", "beacon", "conduit", "respawn_anchor", "lodestone", "bell", "jukebox",
                "note_block", "barrel", "ender_chest", "hopper", "tnt", "dragon_egg"})
            PLACE_EXACT.put(k, "place_" + k);
        // All three anvil damage states share one key.
        for (String k : new String[]{"anvil", "chipped_anvil", "damaged_anvil"}) PLACE_EXACT.put(k, "place_anvil");
        for (String k : new String[]{"piston", "sticky_piston"}) PLACE_EXACT.put(k, "place_piston");
        for (String k : new String[]{"redstone_wire", "lever", "repeater", "comparator", "redstone_torch",
                "observer", "dispenser", "dropper", "daylight_detector", "target",
                "redstone_block", "tripwire_hook", "tripwire"}) PLACE_EXACT.put(k, "place_redstone");
        for (String k : new String[]{"torch", "soul_torch", "copper_torch"}) PLACE_EXACT.put(k, "place_torch");
        for (String k : new String[]{"glowstone", "sea_lantern", "shroomlight", "jack_o_lantern",
                "end_rod", "redstone_lamp"}) PLACE_EXACT.put(k, "place_light_block");
        for (String k : new String[]{"campfire", "soul_campfire"}) PLACE_EXACT.put(k, "place_campfire");
        for (String k : new String[]{"beehive", "bee_nest"}) PLACE_EXACT.put(k, "place_beehive");
        for (String k : new String[]{"iron_block", "gold_block", "emerald_block", "diamond_block", "netherite_block"})
            PLACE_EXACT.put(k, "place_precious_block");
        for (String k : new String[]{"mangrove_propagule", "azalea", "flowering_azalea"}) PLACE_EXACT.put(k, "place_sapling");
        for (String k : new String[]{"sweet_berry_bush", "nether_wart", "cocoa", "sugar_cane", "bamboo_sapling", "pitcher_crop"})
            PLACE_EXACT.put(k, "place_crops");
        // The bamboo block joins the wood family and ancient debris joins the ore family, both
        // also named in PLACE_FAMILIES.
        PLACE_EXACT.put("bamboo_block", "place_wood");
        PLACE_EXACT.put("ancient_debris", "place_ore");
        PLACE_EXACT.put("mushroom_stem", "");
    }

    private static final String[] STONE_WORDS = {
            "stone", "brick", "deepslate", "cobble", "andesite", "diorite", "granite", "tuff",
            "blackstone", "basalt", "calcite", "prismarine", "quartz", "obsidian", "smooth_",
            "polished_", "chiseled_", "cut_", "dripstone", "mud", "resin"
    };

    private static final String[] IDLE_TOPICS = {"idle_past", "idle_us", "idle_joke", "idle_thought", "idle_wonder"};

    private static final Set<String> FISH_ITEMS = Set.of("cod", "salmon", "pufferfish", "tropical_fish");
    private static final Set<String> FISH_TREASURE = Set.of(
            "bow", "enchanted_book", "fishing_rod", "name_tag", "nautilus_shell", "saddle");

    private static final Map<UUID, Long> TAKING_FROM_SMITHING = new HashMap<>();

    private static final Map<UUID, Long> JOINED = new ConcurrentHashMap<>();

    /**
     * Index 0 is the full moon, following the game's phase order through waning, new and waxing.
     */
    private static final String[] MOON = {
            "full_moon", "moon_waning_gibbous", "moon_last_quarter", "moon_waning_crescent",
            "moon_new", "moon_waxing_crescent", "moon_first_quarter", "moon_waxing_gibbous"
    };

    static final Map<String, String> BIOMES = new HashMap<>();
    static {
        String[][] map = {
                {"plains", "plains"}, {"sunflower_plains", "plains"},
                {"forest", "forest"}, {"flower_forest", "forest"},
                {"birch_forest", "birch_forest"}, {"old_growth_birch_forest", "birch_forest"},
                {"dark_forest", "dark_forest"},
                {"jungle", "jungle"}, {"sparse_jungle", "jungle"}, {"bamboo_jungle", "jungle"},
                {"taiga", "taiga"}, {"old_growth_pine_taiga", "taiga"}, {"old_growth_spruce_taiga", "taiga"},
                {"snowy_taiga", "taiga"}, {"snowy_plains", "snowy_plains"}, {"ice_spikes", "ice_spikes"},
                {"desert", "desert"},
                {"savanna", "savanna"}, {"savanna_plateau", "savanna"}, {"windswept_savanna", "savanna"},
                {"badlands", "badlands"}, {"eroded_badlands", "badlands"}, {"wooded_badlands", "badlands"},
                {"swamp", "swamp"}, {"mangrove_swamp", "mangrove_swamp"}, {"mushroom_fields", "mushroom_fields"},
                {"ocean", "ocean"}, {"deep_ocean", "ocean"}, {"warm_ocean", "ocean"}, {"lukewarm_ocean", "ocean"},
                {"deep_lukewarm_ocean", "ocean"}, {"cold_ocean", "ocean"}, {"deep_cold_ocean", "ocean"},
                {"frozen_ocean", "ocean"}, {"deep_frozen_ocean", "ocean"},
                {"beach", "beach"}, {"snowy_beach", "beach"}, {"stony_shore", "stony_shore"},
                {"jagged_peaks", "mountains"}, {"frozen_peaks", "mountains"}, {"stony_peaks", "mountains"},
                {"snowy_slopes", "mountains"}, {"grove", "mountains"}, {"windswept_hills", "mountains"},
                {"windswept_gravelly_hills", "mountains"}, {"windswept_forest", "mountains"},
                {"meadow", "meadow"}, {"cherry_grove", "cherry_grove"}, {"pale_garden", "pale_garden"},
                {"dappled_forest", "dappled_forest"}, {"lush_caves", "lush_caves"}, {"deep_dark", "deep_dark"},
                {"dripstone_caves", "dripstone_caves"}, {"sulfur_caves", "sulfur_caves"},
                {"river", "river"}, {"frozen_river", "river"},
                {"nether_wastes", "nether_wastes"}, {"crimson_forest", "crimson_forest"},
                {"warped_forest", "warped_forest"}, {"soul_sand_valley", "soul_sand_valley"},
                {"basalt_deltas", "basalt_deltas"}, {"the_end", "the_end"}, {"end_highlands", "end_highlands"},
                {"end_midlands", "end_midlands"}, {"small_end_islands", "small_end_islands"},
                {"end_barrens", "end_barrens"}
        };
        // Keys carry the "minecraft:" namespace and values carry the "biome_" prefix.
        // "minecraft:sunflower_plains" maps to "biome_plains".
        for (String[] m : map) BIOMES.put("minecraft:" + m[0], "biome_" + m[1]);
    }

    /**
     * Each pair is a situation key followed by an effect id. Vanilla ids are bare, while the mod's
     * own effect is written with its namespace.
     */
    private static final String[][] EFFECTS = {
            {"poisoned", "poison"}, {"withered", "wither"},
            {"effect_night_vision", "night_vision"}, {"effect_invisibility", "invisibility"},
            {"effect_fire_resistance", "fire_resistance"}, {"effect_water_breathing", "water_breathing"},
            {"effect_slow_falling", "slow_falling"}, {"effect_nausea", "nausea"},
            {"effect_hunger", "hunger"}, {"effect_regeneration", "regeneration"},
            {"effect_absorption", "absorption"}, {"effect_speed", "speed"},
            {"effect_strength", "strength"}, {"effect_haste", "haste"},
            {"effect_jump_boost", "jump_boost"}, {"effect_resistance", "resistance"},
            {"effect_weakness", "weakness"}, {"effect_slowness", "slowness"},
            {"effect_mining_fatigue", "mining_fatigue"}, {"effect_blindness", "blindness"},
            {"effect_darkness", "darkness"}, {"effect_levitation", "levitation"},
            {"effect_glowing", "glowing"}, {"effect_luck", "luck"}, {"effect_unluck", "unluck"},
            {"effect_conduit_power", "conduit_power"}, {"effect_dolphins_grace", "dolphins_grace"},
            {"effect_health_boost", "health_boost"},
            {"effect_bad_omen", "bad_omen"}, {"effect_hero_of_the_village", "hero_of_the_village"},
            {"effect_raid_omen", "raid_omen"}, {"effect_trial_omen", "trial_omen"},
            {"effect_wind_charged", "wind_charged"}, {"effect_weaving", "weaving"},
            {"effect_oozing", "oozing"}, {"effect_infested", "infested"},
            {"effect_ender_tongue", "friendlyenderman:ender_tongue"}
    };

    private static final Set<String> BOSS_IDS = Set.of("warden", "wither", "ender_dragon");

    private static final ResourceKey<Structure> ABANDONED_CAMP =
            ResourceKey.create(Registries.STRUCTURE, Identifier.withDefaultNamespace("abandoned_camp"));

    static {
        // Runs once when the class loads. An empty situation set is only logged and does not stop
        // loading.
        if (Situations.all().isEmpty())
            FriendlyEnderman.LOGGER.warn("Endrina has no lines: is endrina_situations.json in data/friendlyenderman?");
    }

    public static String fedKey(ItemStack stack) {
        if (stack.is(Items.CHORUS_FRUIT)) return "fed_chorus";
        // Chorus fruit is checked before the food lookup and always gets its own key.
        return foodKey("fed_", stack.getItem(), "fed_other");
    }

    private static String foodKey(String prefix, Item item, @Nullable String fallback) {
        String own = prefix + BuiltInRegistries.ITEM.getKey(item).getPath();
        String group = foodGroup(item);
        String groupKey = group != null && Situations.has(prefix + group) ? prefix + group : fallback;
        boolean hasOwn = BuiltInRegistries.ITEM.getKey(item).getNamespace().equals("minecraft")
                && Situations.has(own);
        // The item's own key wins only for vanilla items that have their own lines. When a group
        // key also exists, the own key is picked 60% of the time and the group key otherwise. For
        // example, cooked_beef with both "eat_cooked_beef" and "eat_meat" defined gives
        // "eat_cooked_beef" in about 6 of 10 calls.
        if (hasOwn && (groupKey == null || ThreadLocalRandom.current().nextFloat() < 0.6f)) return own;
        // With a null fallback and no usable group, the own key is returned even when it has no
        // lines.
        return groupKey != null ? groupKey : own;
    }

    private static @Nullable String foodGroupKey(String id) {
        String prefix = id.startsWith("fed_") ? "fed_" : id.startsWith("eat_") ? "eat_" : null;
        // Golden apple and rotten flesh keys never fall back to a group key.
        if (prefix == null || id.equals("eat_golden_apple") || id.equals("eat_enchanted_golden_apple")
                || id.equals("eat_rotten_flesh")) return null;
        // Both prefixes are four characters, so substring(4) strips either one. "eat_cooked_beef"
        // looks up minecraft:cooked_beef.
        Item item = BuiltInRegistries.ITEM.getValue(
                Identifier.withDefaultNamespace(id.substring(4)));
        if (item == null || item == Items.AIR) return null;
        String group = foodGroup(item);
        // Ungrouped foods fall back to "fed_other" when fed, and to the bare "eat" key when eaten.
        String key = group != null ? prefix + group : prefix.equals("fed_") ? "fed_other" : "eat";
        // Returns null rather than the id itself, so a key never falls back to itself. For
        // example, "fed_other" for an ungrouped food gives null.
        return !key.equals(id) && Situations.has(key) ? key : null;
    }

    private static String eatKey(Item item) {
        if (item == Items.GOLDEN_APPLE || item == Items.ROTTEN_FLESH)
            return item == Items.GOLDEN_APPLE ? "eat_golden_apple" : "eat_rotten_flesh";
        if (item == Items.ENCHANTED_GOLDEN_APPLE)
            return Situations.has("eat_enchanted_golden_apple") ? "eat_enchanted_golden_apple" : "eat_golden_apple";
        return foodKey("eat_", item, "eat");
    }

    public static void onAdvancement(ServerPlayer player, AdvancementHolder advancement) {
        // This wild reaction runs before the Endrina check, so it fires for players without one.
        // Only chat-announced vanilla advancements count.
        if (advancement.id().getNamespace().equals("minecraft")
                && advancement.value().display().map(d -> d.shouldAnnounceChat()).orElse(false))
            WildReactManager.advancement(player, advancement.id().getPath());
        if (endyOf(player) == null) return;
        final String id = advancement.id().getPath();
        // Dragon kills return here, so they never also post the generic "adv_end" key.
        if (advancement.id().toString().equals("minecraft:end/kill_dragon")) {
            witness(player, "mem_dragon");
            post(player, "kill_ender_dragon", 0, null, null, 1200);
            return;
        }
        // Recipe unlocks and non-vanilla advancements are ignored.
        if (!advancement.id().getNamespace().equals("minecraft") || id.startsWith("recipes/")) return;
        advancement.value().display().ifPresent(display -> {
            if (!display.shouldAnnounceChat()) return;
            String title = display.getTitle().getString();
            String famous = FAMOUS_ADVANCEMENTS.get(id);
            if (famous != null) {
                post(player, famous, 0, title, null, 1);
            } else if (id.contains("/")) {
                // The category is the path up to the first slash: "story/mine_stone" posts
                // "adv_story". Paths without a slash post nothing.
                post(player, "adv_" + id.substring(0, id.indexOf('/')), 0, title, null, 0);
            }
        });
    }

    public static void onBlockBroken(Player player, BlockState state) {
        FEnderman endy = endyOf(player);
        if (endy == null) return;
        // Per-Endrina counters, so each Endrina keeps its own streaks.
        State s = endy.getEndyEvents();
        long now = endy.level().getGameTime();
        // Counters reset after a long pause in breaking blocks (or a clock jump backwards)
        if (now - s.lastBreakAt > 6000L || now < s.lastBreakAt) {
            s.logsChopped = 0;
            s.blocksDug = 0;
        }
        s.lastBreakAt = now;

        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        // Poplar logs post their own key and still count toward the chopping streak.
        if (state.is(BlockTags.LOGS)) {
            if (id.contains("poplar")) post(player, "chop_poplar");
            s.logsChopped++;
            // Exact equality makes each threshold fire once per streak. Past 256 logs, nothing
            // more is posted until a reset.
            if (s.logsChopped == 16 || s.logsChopped == 64 || s.logsChopped == 256)
                post(player, "chop_wood", 1);
        } else if (state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state)) {
            post(player, "harvest");
        } else if (state.is(BlockTags.MINEABLE_WITH_PICKAXE) || state.is(BlockTags.MINEABLE_WITH_SHOVEL)) {
            s.blocksDug++;
            // Same once-per-streak thresholds as chopping, at 64, 256 and 1024 blocks.
            if (s.blocksDug == 64 || s.blocksDug == 256 || s.blocksDug == 1024) post(player, "dig_deep", 1);
        }
    }
}
