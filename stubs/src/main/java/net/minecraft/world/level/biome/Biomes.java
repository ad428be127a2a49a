// Stand-in for the game's net.minecraft.world.level.biome.Biomes: the biome keys the mod names, and their
// temperature and rain for the world's biome registry.
package net.minecraft.world.level.biome;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Biomes {
    public static final ResourceKey<Biome> PLAINS = key("plains");
    public static final ResourceKey<Biome> SUNFLOWER_PLAINS = key("sunflower_plains");
    public static final ResourceKey<Biome> MEADOW = key("meadow");
    public static final ResourceKey<Biome> SAVANNA = key("savanna");
    public static final ResourceKey<Biome> FOREST = key("forest");
    public static final ResourceKey<Biome> BIRCH_FOREST = key("birch_forest");

    private Biomes() {
    }

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name));
    }

    /** Registers the biomes above in a world's biome registry. */
    public static void bootstrap(Registry<Biome> registry) {
        Registry.register(registry, PLAINS, new Biome(0.8F, true));
        Registry.register(registry, SUNFLOWER_PLAINS, new Biome(0.8F, true));
        Registry.register(registry, MEADOW, new Biome(0.5F, true));
        Registry.register(registry, SAVANNA, new Biome(2.0F, false));
        Registry.register(registry, FOREST, new Biome(0.7F, true));
        Registry.register(registry, BIRCH_FOREST, new Biome(0.6F, true));
    }
}
