// Stand-in for the game's net.minecraft.world.item.MapItem: makes filled maps with their saved data in the level.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class MapItem extends Item {
    public MapItem(Properties properties) {
        super(properties);
    }

    /** A filled map with a fresh id, whose saved data (centre, scale, tracking) is stored in the level. */
    public static ItemStack create(ServerLevel level, int x, int z, byte scale, boolean trackingPosition,
                                  boolean unlimitedTracking) {
        ItemStack stack = new ItemStack(Items.FILLED_MAP);
        MapId id = level.getFreeMapId();
        level.setMapData(id, MapItemSavedData.createFresh(x, z, scale, trackingPosition, unlimitedTracking, level.dimension()));
        stack.set(DataComponents.MAP_ID, id);
        return stack;
    }

    /** Shades the map's biomes; the stand-in's maps keep no pixels, so there is nothing to draw. */
    public static void renderBiomePreviewMap(ServerLevel level, ItemStack stack) {
    }
}
