// Stand-in for the game's net.minecraft.world.item.enchantment.Enchantments: the enchantment keys the mod names.
package net.minecraft.world.item.enchantment;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Enchantments {
    public static final ResourceKey<Enchantment> PROTECTION = key("protection");
    public static final ResourceKey<Enchantment> FEATHER_FALLING = key("feather_falling");
    public static final ResourceKey<Enchantment> SHARPNESS = key("sharpness");
    public static final ResourceKey<Enchantment> LOOTING = key("looting");
    public static final ResourceKey<Enchantment> EFFICIENCY = key("efficiency");
    public static final ResourceKey<Enchantment> SILK_TOUCH = key("silk_touch");
    public static final ResourceKey<Enchantment> UNBREAKING = key("unbreaking");
    public static final ResourceKey<Enchantment> FORTUNE = key("fortune");
    public static final ResourceKey<Enchantment> POWER = key("power");
    public static final ResourceKey<Enchantment> MENDING = key("mending");

    private Enchantments() {
    }

    /** Fills a world's enchantment registry with an entry for each key above (the game loads them from data). */
    public static void bootstrap(Registry<Enchantment> registry) {
        // Each entry is a bare Enchantment with no levels, costs or effects, unlike the game's
        // data-defined enchantments.
        for (ResourceKey<Enchantment> key : List.of(PROTECTION, FEATHER_FALLING, SHARPNESS, LOOTING, EFFICIENCY,
                SILK_TOUCH, UNBREAKING, FORTUNE, POWER, MENDING)) {
            // the registries live once per JVM; a second server finds them filled
            if (registry.get(key).isEmpty()) Registry.register(registry, key, new Enchantment());
        }
    }

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(name));
    }
}
