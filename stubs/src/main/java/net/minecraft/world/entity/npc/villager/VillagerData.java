// Stand-in for the game's net.minecraft.world.entity.npc.villager.VillagerData: type, profession
// and level of a villager.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;

public record VillagerData(Holder<VillagerType> type, Holder<VillagerProfession> profession, int level) {
    public static final VillagerData DEFAULT = new VillagerData(
            VillagerType.holder(VillagerType.PLAINS), VillagerProfession.holder(VillagerProfession.NONE), 1);

    /**
     * Ignores registries and builds a new holder; the game's VillagerData looks the key up in the
     * registry.
     */
    public VillagerData withType(RegistryAccess registries, ResourceKey<VillagerType> type) {
        return new VillagerData(VillagerType.holder(type), profession, level);
    }

    public VillagerData withProfession(RegistryAccess registries, ResourceKey<VillagerProfession> profession) {
        return new VillagerData(type, VillagerProfession.holder(profession), level);
    }

    public VillagerData withLevel(int level) {
        return new VillagerData(type, profession, level);
    }
}
