// Stand-in for the game's net.minecraft.world.item.Items: the item constants the mod names, registered in
// BuiltInRegistries.ITEM under their minecraft: ids, with the default components the mod reads (food, consumable,
// equippable), durability and item tags.
package net.minecraft.world.item;

import java.util.List;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Blocks;

public final class Items {

    public static final Item AIR = register("air", new Item.Properties());
    /**
     * Allium is a plain Item in this stub, as are poppy, dandelion, the tulips and the other
     * flowers listed here, so none of them places a block; in the game each one is a BlockItem for
     * its flower block.
     */
    public static final Item ALLIUM = register("allium", new Item.Properties());
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item.Properties());
    public static final Item APPLE = register("apple", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(4, 2.4F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item AZURE_BLUET = register("azure_bluet", new Item.Properties());
    public static final Item BAKED_POTATO = register("baked_potato", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(5, 6.0F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item BEEF = register("beef", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(3, 1.8F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item BEETROOT = register("beetroot", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(1, 1.2F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item BEETROOT_SOUP = register("beetroot_soup", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(6, 7.2F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item BLUE_EGG = register("blue_egg", new Item.Properties());
    public static final Item BLUE_ORCHID = register("blue_orchid", new Item.Properties());
    public static final Item BONE_MEAL = register("bone_meal", new Item.Properties());
    public static final Item BOOK = register("book", new Item.Properties());
    public static final Item BOW = register("bow", new Item.Properties().durability(384));
    public static final Item BREAD = register("bread", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(5, 6.0F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item BROWN_EGG = register("brown_egg", new Item.Properties());
    public static final Item BRUSH = register("brush", new Item.Properties().durability(64));
    /**
     * Every entry except the filled map is built with Item::new. The game gives buckets, eggs,
     * snowballs, ender pearls, bows and crossbows their own Item subclasses, so using these items
     * does nothing special in this stub.
     */
    public static final Item BUCKET = register("bucket", new Item.Properties());
    public static final Item CARROT = register("carrot", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(3, 3.6F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item CARVED_PUMPKIN = registerBlock(Blocks.CARVED_PUMPKIN, "carved_pumpkin", new Item.Properties().component(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.HEAD)));
    public static final Item CHICKEN = register("chicken", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(2, 1.2F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item CHORUS_FRUIT = register("chorus_fruit", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(4, 2.4F, true)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item CLOSED_EYEBLOSSOM = register("closed_eyeblossom", new Item.Properties());
    /**
     * Coal ore is a plain Item here, and so are the copper, gold, iron, lapis and redstone ores.
     * In the game each of them is a BlockItem for its ore block; in this stub only diamond and
     * emerald ore are.
     */
    public static final Item COAL_ORE = register("coal_ore", new Item.Properties());
    public static final Item COD = register("cod", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(2, 0.4F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item COMPASS = register("compass", new Item.Properties());
    public static final Item COOKED_BEEF = register("cooked_beef", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(8, 12.8F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item COOKED_CHICKEN = register("cooked_chicken", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(6, 7.2F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item COOKED_COD = register("cooked_cod", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(5, 6.0F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item COOKED_MUTTON = register("cooked_mutton", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(6, 9.6F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item COOKED_PORKCHOP = register("cooked_porkchop", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(8, 12.8F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item COOKED_RABBIT = register("cooked_rabbit", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(5, 6.0F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item COOKED_SALMON = register("cooked_salmon", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(6, 9.6F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item COOKIE = register("cookie", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(2, 0.4F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item COPPER_ORE = register("copper_ore", new Item.Properties());
    public static final Item CORNFLOWER = register("cornflower", new Item.Properties());
    public static final Item CROSSBOW = register("crossbow", new Item.Properties().durability(465));
    public static final Item DANDELION = register("dandelion", new Item.Properties());
    public static final Item DIAMOND_AXE = register("diamond_axe", new Item.Properties().durability(1561));
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", new Item.Properties().durability(528).component(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.CHEST)));
    public static final Item DIAMOND_ORE = registerBlock(Blocks.DIAMOND_ORE, "diamond_ore", new Item.Properties());
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new Item.Properties().durability(1561));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item.Properties().durability(1561));
    public static final Item DRIED_KELP = register("dried_kelp", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(1, 0.6F, false)).component(DataComponents.CONSUMABLE, new Consumable(0.8F)));
    public static final Item EGG = register("egg", new Item.Properties());
    public static final Item EMERALD_ORE = registerBlock(Blocks.EMERALD_ORE, "emerald_ore", new Item.Properties());
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(4, 9.6F, true)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item ENDERMAN_SPAWN_EGG = register("enderman_spawn_egg", new Item.Properties());
    public static final Item ENDER_EYE = register("ender_eye", new Item.Properties());
    public static final Item ENDER_PEARL = register("ender_pearl", new Item.Properties());
    public static final Item FILLED_MAP = register("filled_map", MapItem::new, new Item.Properties());
    public static final Item FIREWORK_ROCKET = register("firework_rocket", new Item.Properties());
    public static final Item FIRE_CHARGE = register("fire_charge", new Item.Properties());
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Item.Properties().durability(64));
    public static final Item GLOW_BERRIES = register("glow_berries", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(2, 0.4F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item GOAT_HORN = register("goat_horn", new Item.Properties());
    /**
     * The game's golden apples also grant regeneration and absorption when eaten, and foods like
     * poisonous potato, spider eye and rotten flesh give their own effects. This stub's Consumable
     * holds only the eating time, so eating any item here applies no effect.
     */
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(4, 9.6F, true)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item GOLDEN_CARROT = register("golden_carrot", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(6, 14.4F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item GOLDEN_DANDELION = register("golden_dandelion", new Item.Properties());
    public static final Item GOLD_ORE = register("gold_ore", new Item.Properties());
    /**
     * Honey takes 1.6 seconds to drink here, which is 32 ticks through consumeTicks. The game's
     * honey bottle takes 2 seconds and removes poison when drunk.
     */
    public static final Item HONEY_BOTTLE = register("honey_bottle", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(6, 1.2F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new Item.Properties().durability(240).component(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.CHEST)));
    public static final Item IRON_HELMET = register("iron_helmet", new Item.Properties().durability(165).component(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.HEAD)));
    public static final Item IRON_ORE = register("iron_ore", new Item.Properties());
    public static final Item LAPIS_ORE = register("lapis_ore", new Item.Properties());
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item.Properties());
    public static final Item LEAD = register("lead", new Item.Properties());
    public static final Item LILY_OF_THE_VALLEY = register("lily_of_the_valley", new Item.Properties());
    public static final Item MACE = register("mace", new Item.Properties().durability(500));
    public static final Item MAP = register("map", new Item.Properties());
    public static final Item MELON_SLICE = register("melon_slice", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(2, 1.2F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item MILK_BUCKET = register("milk_bucket", new Item.Properties());
    /**
     * In the game, mushroom stew, beetroot soup, rabbit stew and suspicious stew stack only to one
     * and leave a bowl once eaten. These properties set neither of those.
     */
    public static final Item MUSHROOM_STEW = register("mushroom_stew", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(6, 7.2F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item MUTTON = register("mutton", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(2, 1.2F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item NAME_TAG = register("name_tag", new Item.Properties());
    public static final Item NETHERITE_CHESTPLATE = register("netherite_chestplate", new Item.Properties().durability(592).component(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.CHEST)));
    public static final Item NETHERITE_UPGRADE_SMITHING_TEMPLATE = register("netherite_upgrade_smithing_template", new Item.Properties());
    public static final Item OMINOUS_TRIAL_KEY = register("ominous_trial_key", new Item.Properties());
    public static final Item OPEN_EYEBLOSSOM = register("open_eyeblossom", new Item.Properties());
    public static final Item ORANGE_TULIP = register("orange_tulip", new Item.Properties());
    public static final Item OXEYE_DAISY = register("oxeye_daisy", new Item.Properties());
    public static final Item PINK_TULIP = register("pink_tulip", new Item.Properties());
    public static final Item POISONOUS_POTATO = register("poisonous_potato", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(2, 1.2F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item POPPY = register("poppy", new Item.Properties());
    public static final Item PORKCHOP = register("porkchop", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(3, 1.8F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item POTATO = register("potato", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(1, 0.6F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item POTION = register("potion", new Item.Properties());
    public static final Item PUFFERFISH = register("pufferfish", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(1, 0.2F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item PUMPKIN_PIE = register("pumpkin_pie", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(8, 4.8F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item RABBIT = register("rabbit", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(3, 1.8F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item RABBIT_STEW = register("rabbit_stew", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(10, 12.0F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item REDSTONE = register("redstone", new Item.Properties());
    public static final Item REDSTONE_ORE = register("redstone_ore", new Item.Properties());
    public static final Item RED_TULIP = register("red_tulip", new Item.Properties());
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(4, 0.8F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item SADDLE = register("saddle", new Item.Properties().component(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.SADDLE)));
    public static final Item SALMON = register("salmon", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(2, 0.4F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item SHEARS = register("shears", new Item.Properties().durability(238));
    public static final Item SNOWBALL = register("snowball", new Item.Properties());
    public static final Item SPIDER_EYE = register("spider_eye", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(2, 3.2F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item SPYGLASS = register("spyglass", new Item.Properties());
    public static final Item STONE_AXE = register("stone_axe", new Item.Properties().durability(131));
    public static final Item SUSPICIOUS_STEW = register("suspicious_stew", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(6, 7.2F, true)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item SWEET_BERRIES = register("sweet_berries", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(2, 0.4F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item TORCHFLOWER = register("torchflower", new Item.Properties());
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item.Properties());
    public static final Item TRIDENT = register("trident", new Item.Properties().durability(250));
    public static final Item TROPICAL_FISH = register("tropical_fish", new Item.Properties().component(DataComponents.FOOD, new FoodProperties(1, 0.2F, false)).component(DataComponents.CONSUMABLE, new Consumable(1.6F)));
    public static final Item WATER_BUCKET = register("water_bucket", new Item.Properties());
    public static final Item WHITE_TULIP = register("white_tulip", new Item.Properties());
    public static final Item WITHER_ROSE = register("wither_rose", new Item.Properties());
    public static final Item WRITTEN_BOOK = register("written_book", new Item.Properties());
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item.Properties());

    static {
        // In the game, these tags hold every tier of sword, axe and pickaxe. Here each tag holds
        // only the items listed, so a tag check matches nothing else.
        BuiltInRegistries.ITEM.bindTag(ItemTags.SWORDS, List.of(DIAMOND_SWORD));
        BuiltInRegistries.ITEM.bindTag(ItemTags.AXES, List.of(DIAMOND_AXE, STONE_AXE));
        BuiltInRegistries.ITEM.bindTag(ItemTags.PICKAXES, List.of(DIAMOND_PICKAXE));
    }

    private Items() {
    }

    private static ResourceKey<Item> key(String path) {
        return ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(path));
    }

    private static Item register(String path, Item.Properties properties) {
        return register(path, Item::new, properties);
    }

    private static Item register(String path, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = key(path);
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }

    private static Item registerBlock(net.minecraft.world.level.block.Block block, String path, Item.Properties properties) {
        ResourceKey<Item> key = key(path);
        return Registry.register(BuiltInRegistries.ITEM, key, new BlockItem(block, properties.setId(key)));
    }
}
