// Stand-in for the game's net.minecraft.tags.StructureTags: the structure tag keys the mod names.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Only these five of the game's structure tags exist here, keyed in the structure registry.
 */
public final class StructureTags {
    public static final TagKey<Structure> MINESHAFT = create("mineshaft");
    public static final TagKey<Structure> OCEAN_RUIN = create("ocean_ruin");
    public static final TagKey<Structure> RUINED_PORTAL = create("ruined_portal");
    public static final TagKey<Structure> SHIPWRECK = create("shipwreck");
    public static final TagKey<Structure> VILLAGE = create("village");

    private StructureTags() {
    }

    private static TagKey<Structure> create(String name) {
        return TagKey.create(Registries.STRUCTURE, Identifier.withDefaultNamespace(name));
    }
}
