package net.quaneria.friendlyenderman.entity.custom;

import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * What Endrina thinks a food is worth: the trust it wins and how long it keeps her full. Both come
 * from a hand-ranked difficulty per food and the item's own vanilla saturation.
 */
public final class FoodValues {
    // trust per point of difficulty, and per point of saturation
    public static final float TRUST_PER_DIFFICULTY = 0.15F;
    public static final float TRUST_PER_SATURATION = 0.05F;
    // the saturation that keeps her full the longest
    public static final float MOST_SATURATION = 14.4F;
    // and how long that food keeps her full
    public static final int FULL_AFTER_MOST_TICKS = 12000;
    // the difficulty of a food not ranked below
    public static final int UNKNOWN_DIFFICULTY = 3;
    // the hand-ranked difficulty of each food
    private static final Map<Item, Integer> DIFFICULTY = Map.ofEntries(
            Map.entry(Items.ROTTEN_FLESH, 1),

            Map.entry(Items.BEEF, 2),
            Map.entry(Items.PORKCHOP, 2),
            Map.entry(Items.CHICKEN, 2),
            Map.entry(Items.MUTTON, 2),
            Map.entry(Items.BREAD, 2),
            Map.entry(Items.CARROT, 2),
            Map.entry(Items.POTATO, 2),
            Map.entry(Items.BEETROOT, 2),
            Map.entry(Items.SWEET_BERRIES, 2),
            Map.entry(Items.SPIDER_EYE, 2),

            Map.entry(Items.COOKED_BEEF, 3),
            Map.entry(Items.COOKED_PORKCHOP, 3),
            Map.entry(Items.COOKED_CHICKEN, 3),
            Map.entry(Items.COOKED_MUTTON, 3),
            Map.entry(Items.BAKED_POTATO, 3),
            Map.entry(Items.BEETROOT_SOUP, 3),
            Map.entry(Items.COD, 3),
            Map.entry(Items.SALMON, 3),
            Map.entry(Items.APPLE, 3),
            Map.entry(Items.MUSHROOM_STEW, 3),
            Map.entry(Items.MELON_SLICE, 3),
            Map.entry(Items.DRIED_KELP, 3),
            Map.entry(Items.POISONOUS_POTATO, 3),

            Map.entry(Items.COOKED_COD, 4),
            Map.entry(Items.COOKED_SALMON, 4),
            Map.entry(Items.RABBIT, 4),
            Map.entry(Items.COOKED_RABBIT, 4),
            Map.entry(Items.PUFFERFISH, 4),
            Map.entry(Items.TROPICAL_FISH, 4),
            Map.entry(Items.COOKIE, 4),
            Map.entry(Items.PUMPKIN_PIE, 4),

            Map.entry(Items.HONEY_BOTTLE, 5),
            Map.entry(Items.GLOW_BERRIES, 5),
            Map.entry(Items.SUSPICIOUS_STEW, 5),

            Map.entry(Items.RABBIT_STEW, 6),
            Map.entry(Items.GOLDEN_CARROT, 6),
            Map.entry(Items.GOLDEN_APPLE, 7),
            Map.entry(Items.CHORUS_FRUIT, 8),
            Map.entry(Items.ENCHANTED_GOLDEN_APPLE, 10)
    );

    private FoodValues() {
    }

    /** The hand-ranked difficulty of this food, or {@link #UNKNOWN_DIFFICULTY} if it is not ranked. */
    public static int difficulty(ItemStack food) {
        // Any unranked item, including one that is not food, counts as difficulty 3.
        return DIFFICULTY.getOrDefault(food.getItem(), UNKNOWN_DIFFICULTY);
    }

    /** The vanilla saturation of this food, 0 for anything that is not food at all. */
    public static float saturation(ItemStack food) {
        FoodProperties props = food.get(DataComponents.FOOD);
        // Items without a food component count as saturation 0.
        return props == null ? 0 : props.saturation();
    }

    /** The trust a food wins from Endrina, rounded to one decimal place. */
    public static float trust(ItemStack food) {
        // For example, difficulty 3 and saturation 12.8 give 0.45 + 0.64 = 1.09 trust.
        float raw = difficulty(food) * TRUST_PER_DIFFICULTY + saturation(food) * TRUST_PER_SATURATION;

        // This rounds to one decimal place, so 1.09 becomes 1.1.
        return Math.round(raw * 10) / 10F;
    }

    /** The ticks a food keeps her full, scaled by its saturation against {@link #MOST_SATURATION}. */
    public static int fullTicks(ItemStack food) {
        // Saturation 14.4 gives 12000 ticks and 7.2 gives 6000, while non-food gives 0. Nothing
        // caps the result, so saturation above 14.4 gives more than 12000 ticks.
        return Math.round(saturation(food) / MOST_SATURATION * FULL_AFTER_MOST_TICKS);
    }
}
