// Stand-in for the game's net.minecraft.core.RegistryAccess: the registries of the world, by registry key: the
// built-in ones plus the world's own (structures, biomes, enchantments, ...), which start empty for the host to fill.
package net.minecraft.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biomes;

public class RegistryAccess implements HolderLookup.Provider {
    private static RegistryAccess instance;

    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    public RegistryAccess() {
        BuiltInRegistries.bootstrap();
        for (Registry<?> registry : BuiltInRegistries.ALL) registries.put(registry.key(), registry);
        for (ResourceKey<? extends Registry<?>> key : List.of(Registries.STRUCTURE, Registries.BIOME,
                Registries.ENCHANTMENT, Registries.DAMAGE_TYPE, Registries.LOOT_TABLE, Registries.DIMENSION)) {
            registries.put(key, newRegistry(key));
        }
        Biomes.bootstrap(lookupOrThrow(Registries.BIOME));
    }

    /** The one world's registries, shared by its levels and server. */
    public static synchronized RegistryAccess instance() {
        // The game keeps no global instance, and each server builds its own from data packs; here
        // every caller shares the one built on first use.
        if (instance == null) instance = new RegistryAccess();
        return instance;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Registry<?> newRegistry(ResourceKey<?> key) {
        return new MappedRegistry((ResourceKey) key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> registry = registries.get(key);
        if (registry == null) throw new IllegalStateException("Missing registry: " + key);
        return (Registry<T>) registry;
    }
}
