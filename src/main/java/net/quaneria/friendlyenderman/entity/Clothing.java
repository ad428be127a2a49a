/*
 * Converts between stored integer ids, items and name strings for outfits and wearable flowers. A
 * table's list position gives a 1-based id, and 0 stands for none. Ids out of range map to null,
 * ItemStack.EMPTY or "". Lookups by stack or by name scan the table and return the first match's
 * index plus one, or 0 when nothing matches.
 */
package net.quaneria.friendlyenderman.entity;

import java.util.List;
import java.util.function.Supplier;

import net.quaneria.friendlyenderman.item.ModItems;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Outfit and flower tables. */
public final class Clothing {
    /** Hem length of an outfit. */
    public enum Hem { NONE, SHORT, MEDIUM, LONG, MAID }

    /** An outfit's texture name, hem and the item that carries it. */
    public record Outfit(String texture, Hem hem, Supplier<Item> item) {
    }

    // List order is the outfit id (index + 1); 0 means no outfit.
    public static final List<Outfit> OUTFITS = List.of(
            new Outfit("turtleneck", Hem.MEDIUM, () -> ModItems.TURTLENECK_SWEATER),
            new Outfit("keyhole", Hem.MEDIUM, () -> ModItems.KEYHOLE_SWEATER),
            new Outfit("midnight", Hem.LONG, () -> ModItems.MIDNIGHT_SWEATER),
            new Outfit("maid", Hem.MAID, () -> ModItems.MAID_DRESS),
            new Outfit("slate_top", Hem.SHORT, () -> ModItems.LONG_SLEEVE_TOP),
            new Outfit("gym", Hem.NONE, () -> ModItems.GYM_OUTFIT),
            new Outfit("off_shoulder", Hem.MEDIUM, () -> ModItems.OFF_SHOULDER_SWEATER)
    );

    /** Wearable flowers; list order is the flower id (index + 1), 0 means none. */
    public static final List<Item> FLOWERS = List.of(
            Items.DANDELION, Items.GOLDEN_DANDELION, Items.POPPY,
            Items.BLUE_ORCHID, Items.ALLIUM, Items.AZURE_BLUET,
            Items.RED_TULIP, Items.ORANGE_TULIP, Items.WHITE_TULIP,
            Items.PINK_TULIP, Items.OXEYE_DAISY, Items.CORNFLOWER,
            Items.LILY_OF_THE_VALLEY, Items.WITHER_ROSE, Items.TORCHFLOWER,
            Items.OPEN_EYEBLOSSOM, Items.CLOSED_EYEBLOSSOM);

    private Clothing() {
    }

    /**
     * This returns null for 0, for negatives and for ids past the end. For example, id 4 gives
     * index 3, which is the maid outfit.
     */
    public static Outfit outfit(int outfit) {
        return outfit < 1 || outfit > OUTFITS.size() ? null : OUTFITS.get(outfit - 1);
    }

    /**
     * Each outfit's item supplier is read on every pass. An empty or unmatched stack yields 0.
     */
    public static int outfitOf(ItemStack stack) {
        for (int i = 0; i < OUTFITS.size(); i++) {
            if (stack.is(OUTFITS.get(i).item().get())) return i + 1;
        }
        return 0;
    }

    /**
     * The new stack holds a single item of that outfit.
     */
    public static ItemStack outfitItem(int outfit) {
        Outfit o = outfit(outfit);
        return o == null ? ItemStack.EMPTY : new ItemStack(o.item().get());
    }

    public static String outfitName(int outfit) {
        Outfit o = outfit(outfit);
        return o == null ? "" : o.texture();
    }

    /**
     * Matching is exact and case-sensitive against the texture name.
     */
    public static int outfitByName(String name) {
        for (int i = 0; i < OUTFITS.size(); i++) {
            if (OUTFITS.get(i).texture().equals(name)) return i + 1;
        }
        return 0;
    }

    /** Maps an old sweater id (1-3) to the current outfit id by texture name. */
    public static int fromOldSweater(int old) {
        // Old ids are looked up by texture name rather than by fixed index, so they still resolve
        // if OUTFITS is reordered. For example, old 2 maps to "turtleneck", which is id 1.
        return switch (old) {
            case 1 -> outfitByName("off_shoulder");
            case 2 -> outfitByName("turtleneck");
            case 3 -> outfitByName("keyhole");
            default -> 0;
        };
    }

    public static int flowerOf(ItemStack stack) {
        for (int i = 0; i < FLOWERS.size(); i++) {
            if (stack.is(FLOWERS.get(i))) return i + 1;
        }
        return 0;
    }

    public static ItemStack flowerItem(int flower) {
        // This uses the same bounds check as outfit(), but returns an empty stack instead of null.
        return flower < 1 || flower > FLOWERS.size() ? ItemStack.EMPTY : new ItemStack(FLOWERS.get(flower - 1));
    }

    public static String flowerName(int flower) {
        // Only the registry path is kept, and the namespace is dropped. For example, id 3 is the
        // poppy, which gives "poppy".
        return flower < 1 || flower > FLOWERS.size() ? "" : BuiltInRegistries.ITEM.getKey(FLOWERS.get(flower - 1)).getPath();
    }

    public static int flowerByName(String name) {
        for (int i = 0; i < FLOWERS.size(); i++) {
            // The key is fetched from the registry on each iteration, and only its path is
            // compared. This lets flowerName output round-trip back to the same id.
            Identifier id = BuiltInRegistries.ITEM.getKey(FLOWERS.get(i));
            if (id.getPath().equals(name)) return i + 1;
        }
        return 0;
    }
}
