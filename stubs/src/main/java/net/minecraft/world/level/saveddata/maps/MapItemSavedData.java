// Stand-in for the game's net.minecraft.world.level.saveddata.maps.MapItemSavedData: a map's centre, scale and
// tracking, and the target markers a map stack carries.
package net.minecraft.world.level.saveddata.maps;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public class MapItemSavedData extends SavedData {
    public final int centerX;
    public final int centerZ;
    public final byte scale;
    public final boolean trackingPosition;
    public final boolean unlimitedTracking;
    public final ResourceKey<Level> dimension;

    private MapItemSavedData(int centerX, int centerZ, byte scale, boolean trackingPosition,
                             boolean unlimitedTracking, ResourceKey<Level> dimension) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
        this.trackingPosition = trackingPosition;
        this.unlimitedTracking = unlimitedTracking;
        this.dimension = dimension;
    }

    /** A map of the given scale whose centre is the grid cell holding (x, z). */
    public static MapItemSavedData createFresh(double x, double z, byte scale, boolean trackingPosition,
                                               boolean unlimitedTracking, ResourceKey<Level> dimension) {
        int size = 128 * (1 << scale);
        int cx = Math.floorDiv((int) Math.floor(x + 64.0), size) * size + size / 2 - 64;
        int cz = Math.floorDiv((int) Math.floor(z + 64.0), size) * size + size / 2 - 64;
        return new MapItemSavedData(cx, cz, scale, trackingPosition, unlimitedTracking, dimension);
    }

    /** Adds a named target marker to the map stack. */
    public static void addTargetDecoration(ItemStack stack, BlockPos pos, String name, Holder<MapDecorationType> type) {
        // Only the marker is added here; when the marker type has a map colour, the game also sets
        // that colour on the stack.
        Map<String, Decoration> markers = new LinkedHashMap<>(stack.getOrDefault(DataComponents.MAP_DECORATIONS, Map.of()));
        markers.put(name, new Decoration(type, pos.getX(), pos.getZ(), 180.0F));
        stack.set(DataComponents.MAP_DECORATIONS, markers);
    }

    public record Decoration(Holder<MapDecorationType> type, double x, double z, float rotation) {
    }
}
