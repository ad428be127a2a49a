// Stand-in for the game's net.minecraft.world.entity.ai.village.poi.PoiTypes: the point kinds the
// mod names.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Names only the home key in this stub, unlike the game's PoiTypes, which holds every vanilla
 * point kind.
 */
public final class PoiTypes {
    public static final ResourceKey<Registry<PoiType>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("point_of_interest_type"));
    public static final ResourceKey<PoiType> HOME = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("home"));

    private PoiTypes() {
    }
}
