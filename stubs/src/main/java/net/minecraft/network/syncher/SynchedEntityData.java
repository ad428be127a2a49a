// Stand-in for the game's net.minecraft.network.syncher.SynchedEntityData: an entity's synched
// values by accessor id. Ids are given per class, continuing from the nearest superclass that
// defined some; the Builder defines each value with its default, in order. A client copy takes the
// values its server entity changed (the game's data packets).
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.item.ItemStack;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_REGISTRY = new HashMap<>();

    private final SyncedDataHolder holder;
    private final DataItem<?>[] items;

    private SynchedEntityData(SyncedDataHolder holder, DataItem<?>[] items) {
        this.holder = holder;
        this.items = items;
    }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz,
                                                                  EntityDataSerializer<T> serializer) {
        int id;
        if (ID_REGISTRY.containsKey(clazz)) {
            id = ID_REGISTRY.get(clazz) + 1;
        } else {
            int last = -1;
            for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_REGISTRY.containsKey(c)) {
                    last = ID_REGISTRY.get(c);
                    break;
                }
            }
            id = last + 1;
        }
        if (id > 254) {
            throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        }
        ID_REGISTRY.put(clazz, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> accessor) {
        DataItem<?> item = accessor.id() < items.length ? items[accessor.id()] : null;
        if (item == null) {
            throw new IllegalArgumentException("Data value id " + accessor.id() + " was not defined for " + holder);
        }
        return (DataItem<T>) item;
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return getItem(accessor).value;
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = getItem(accessor);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            item.version++;
            holder.onSyncedDataUpdated(accessor);
        }
    }

    /** Client copy: takes each value the server's data changed since the last call (all of them the first time). */
    @SuppressWarnings("unchecked")
    public void assignChangedFrom(SynchedEntityData server) {
        for (int i = 0; i < Math.min(items.length, server.items.length); i++) {
            DataItem<Object> to = (DataItem<Object>) items[i];
            DataItem<?> from = server.items[i];
            if (to == null || from == null || to.seen == from.version) continue;
            to.seen = from.version;
            to.value = from.value instanceof ItemStack stack ? stack.copy() : from.value;
            holder.onSyncedDataUpdated(to.accessor);
        }
    }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        boolean dirty;
        /** Changes made on this side; on a client copy, the server's count last taken (-1: none yet). */
        int version;
        int seen = -1;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }
    }

    public static class Builder {
        private final SyncedDataHolder context;
        private final DataItem<?>[] itemsById = new DataItem<?>[255];

        public Builder(SyncedDataHolder context) {
            this.context = context;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            int id = accessor.id();
            if (itemsById[id] != null) {
                throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            }
            itemsById[id] = new DataItem<>(accessor, value);
            return this;
        }

        public SynchedEntityData build() {
            int size = 0;
            // Gaps are allowed here; the game's builder sizes the array to the class tree's id
            // count and throws when any id in it was left undefined.
            for (int i = 0; i < itemsById.length; i++) {
                if (itemsById[i] != null) {
                    size = i + 1;
                }
            }
            DataItem<?>[] items = new DataItem<?>[size];
            System.arraycopy(itemsById, 0, items, 0, size);
            return new SynchedEntityData(context, items);
        }
    }
}
