// Stand-in for the game's net.minecraft.core.Registry: a map of Identifier -> value with holders and tags.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import org.jspecify.annotations.Nullable;

public interface Registry<T> extends HolderLookup<T>, Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    Holder.Reference<T> registerEntry(ResourceKey<T> key, T value);

    @Nullable Identifier getKey(T value);

    @Nullable T getValue(@Nullable Identifier id);

    @Nullable T getValue(@Nullable ResourceKey<T> key);

    Optional<Holder.Reference<T>> get(Identifier id);

    Holder<T> wrapAsHolder(T value);

    boolean containsKey(Identifier id);

    Stream<T> stream();

    void bindTag(TagKey<T> tag, Iterable<? extends T> values);

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.registerEntry(key, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return registry.registerEntry(ResourceKey.create(registry.key(), id), value);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return registry.registerEntry(key, value);
    }
}
