// Stand-in for the game's net.minecraft.stats.Stats: the stat types and the custom statistics (ids
// registered in BuiltInRegistries.CUSTOM_STAT) the mod reads.
package net.minecraft.stats;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class Stats {
    /**
     * These stat types go into no registry, unlike the game, which registers them in
     * BuiltInRegistries.STAT_TYPE, and only the custom stats listed below exist.
     */
    public static final StatType<Item> ITEM_CRAFTED = new StatType<>("crafted", BuiltInRegistries.ITEM);
    public static final StatType<Item> ITEM_USED = new StatType<>("used", BuiltInRegistries.ITEM);
    public static final StatType<Item> ITEM_BROKEN = new StatType<>("broken", BuiltInRegistries.ITEM);
    public static final StatType<Item> ITEM_PICKED_UP = new StatType<>("picked_up", BuiltInRegistries.ITEM);
    public static final StatType<Identifier> CUSTOM = new StatType<>("custom", BuiltInRegistries.CUSTOM_STAT);

    public static final Identifier PLAY_TIME = makeCustomStat("play_time");
    public static final Identifier TIME_SINCE_DEATH = makeCustomStat("time_since_death");
    public static final Identifier SNEAK_TIME = makeCustomStat("sneak_time");
    public static final Identifier WALK_ONE_CM = makeCustomStat("walk_one_cm");
    public static final Identifier SPRINT_ONE_CM = makeCustomStat("sprint_one_cm");
    public static final Identifier SWIM_ONE_CM = makeCustomStat("swim_one_cm");
    public static final Identifier BOAT_ONE_CM = makeCustomStat("boat_one_cm");
    public static final Identifier HORSE_ONE_CM = makeCustomStat("horse_one_cm");
    public static final Identifier AVIATE_ONE_CM = makeCustomStat("aviate_one_cm");
    public static final Identifier JUMP = makeCustomStat("jump");
    public static final Identifier DROP = makeCustomStat("drop");
    public static final Identifier DAMAGE_BLOCKED_BY_SHIELD = makeCustomStat("damage_blocked_by_shield");
    public static final Identifier DAMAGE_TAKEN = makeCustomStat("damage_taken");
    public static final Identifier DEATHS = makeCustomStat("deaths");
    public static final Identifier MOB_KILLS = makeCustomStat("mob_kills");
    public static final Identifier FISH_CAUGHT = makeCustomStat("fish_caught");
    public static final Identifier TRADED_WITH_VILLAGER = makeCustomStat("traded_with_villager");
    public static final Identifier EAT_CAKE_SLICE = makeCustomStat("eat_cake_slice");
    public static final Identifier INTERACT_WITH_BREWINGSTAND = makeCustomStat("interact_with_brewingstand");
    public static final Identifier OPEN_CHEST = makeCustomStat("open_chest");
    public static final Identifier PLAY_NOTEBLOCK = makeCustomStat("play_noteblock");
    public static final Identifier TUNE_NOTEBLOCK = makeCustomStat("tune_noteblock");
    public static final Identifier PLAY_RECORD = makeCustomStat("play_record");
    public static final Identifier ENCHANT_ITEM = makeCustomStat("enchant_item");
    public static final Identifier SLEEP_IN_BED = makeCustomStat("sleep_in_bed");
    public static final Identifier BELL_RING = makeCustomStat("bell_ring");
    public static final Identifier RAID_TRIGGER = makeCustomStat("raid_trigger");
    public static final Identifier RAID_WIN = makeCustomStat("raid_win");

    private Stats() {
    }

    private static Identifier makeCustomStat(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Registry.register(BuiltInRegistries.CUSTOM_STAT, id, id);
        CUSTOM.get(id);
        return id;
    }
}
