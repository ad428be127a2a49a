// Stand-in for the game's net.minecraft.stats.Stat: one statistic, a value of a stat type (an item
// for ITEM_USED, an id for CUSTOM, ...).
package net.minecraft.stats;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public StatType<T> getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Stat{" + type.getName() + ":" + value + "}";
    }
}
