// Stand-in for the game's net.minecraft.world.entity.ai.village.poi.PoiManager: the points of
// interest of a level (added by the host, e.g. when a bed is placed) and how many tickets each has
// free.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/**
 * Points exist only once the host adds them here. The game registers them from block states as
 * chunks load and saves them with the world.
 */
public class PoiManager {
    private final Map<BlockPos, Record> records = new LinkedHashMap<>();

    public void add(BlockPos pos, Holder<PoiType> type) {
        records.put(pos.immutable(), new Record(type));
    }

    public void remove(BlockPos pos) {
        records.remove(pos);
    }

    public boolean exists(BlockPos pos, Predicate<Holder<PoiType>> type) {
        Record record = records.get(pos);
        return record != null && type.test(record.type);
    }

    /** Takes a free ticket of the nearest matching point within the radius. */
    public Optional<BlockPos> take(Predicate<Holder<PoiType>> type, BiPredicate<Holder<PoiType>, BlockPos> pos,
                                   BlockPos center, int radius) {
        Optional<Map.Entry<BlockPos, Record>> found = records.entrySet().stream()
                .filter(e -> e.getKey().distSqr(center) <= (double) radius * radius)
                .filter(e -> e.getValue().freeTickets > 0 && type.test(e.getValue().type)
                        && pos.test(e.getValue().type, e.getKey()))
                .min(Comparator.comparingDouble(e -> e.getKey().distSqr(center)));
        found.ifPresent(e -> e.getValue().freeTickets--);
        return found.map(Map.Entry::getKey);
    }

    public boolean release(BlockPos pos) {
        Record record = records.get(pos);
        if (record == null || record.freeTickets >= record.type.value().maxTickets()) return false;
        record.freeTickets++;
        return true;
    }

    private static final class Record {
        private final Holder<PoiType> type;
        private int freeTickets;

        private Record(Holder<PoiType> type) {
            this.type = type;
            this.freeTickets = type.value().maxTickets();
        }
    }
}
