// Stand-in for the game's net.minecraft.world.level.saveddata.maps.MapDecorationTypes: the markers the mod names.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class MapDecorationTypes {
    public static final Holder<MapDecorationType> RED_X = type("red_x");
    public static final Holder<MapDecorationType> PLAINS_VILLAGE = type("village_plains");

    private MapDecorationTypes() {
    }

    /**
     * Direct, unregistered holders here; the game's are registry references.
     */
    private static Holder<MapDecorationType> type(String name) {
        return Holder.direct(new MapDecorationType(Identifier.withDefaultNamespace(name)));
    }
}
