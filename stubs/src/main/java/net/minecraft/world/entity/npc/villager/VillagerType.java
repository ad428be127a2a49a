// Stand-in for the game's net.minecraft.world.entity.npc.villager.VillagerType: the biome looks
// of villagers, by key.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record VillagerType(String name) {
    public static final ResourceKey<Registry<VillagerType>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("villager_type"));
    /**
     * Only the plains key is defined; the game's VillagerType has one per biome look.
     */
    public static final ResourceKey<VillagerType> PLAINS = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("plains"));

    static Holder<VillagerType> holder(ResourceKey<VillagerType> key) {
        return new Holder.Reference<>(key, new VillagerType(key.identifier().getPath()));
    }
}
