// Stand-in for the game's net.minecraft.core.HolderSet: a fixed set of registry entries.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public final class HolderSet<T> implements Iterable<Holder<T>> {
    private final List<Holder<T>> contents;

    private HolderSet(List<Holder<T>> contents) {
        this.contents = contents;
    }

    @SafeVarargs
    public static <T> HolderSet<T> direct(Holder<T>... holders) {
        return new HolderSet<>(List.of(holders));
    }

    public static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) {
        return new HolderSet<>(List.copyOf(holders));
    }

    public boolean contains(Holder<T> holder) {
        for (Holder<T> h : contents) {
            if (h.is(holder)) return true;
        }
        return false;
    }

    public int size() {
        return contents.size();
    }

    public Stream<Holder<T>> stream() {
        return contents.stream();
    }

    @Override
    public Iterator<Holder<T>> iterator() {
        return contents.iterator();
    }
}
