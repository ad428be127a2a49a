// Stand-in for the game's net.minecraft.nbt.CompoundTag: named saved values, kept in insertion order.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import org.jspecify.annotations.Nullable;

public class CompoundTag implements Tag {
    /** Writes the compound into any format, and reads one back from a map in it. */
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CompoundTag input) {
            return DataResult.success(NbtOps.convertTo(ops, input));
        }

        @Override
        public <T> DataResult<CompoundTag> parse(DynamicOps<T> ops, T input) {
            return NbtOps.convertFrom(ops, input) instanceof CompoundTag tag ? DataResult.success(tag)
                    : DataResult.error(() -> "Not a compound: " + input);
        }
    };

    /**
     * Kept in a LinkedHashMap, so keys come back in insertion order; the game's CompoundTag keeps
     * its tags in a HashMap, where key order follows hashing.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    /**
     * A null value is stored here with no check, while the game's put throws an
     * IllegalArgumentException for a null value.
     */
    public @Nullable Tag put(String key, Tag value) {
        return tags.put(key, value);
    }

    public @Nullable Tag get(String key) {
        return tags.get(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public @Nullable Tag remove(String key) {
        return tags.remove(key);
    }

    public Set<String> keySet() {
        return tags.keySet();
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public void putBoolean(String key, boolean value) {
        tags.put(key, new NumericTag((byte) (value ? 1 : 0)));
    }

    public void putInt(String key, int value) {
        tags.put(key, new NumericTag(value));
    }

    public void putLong(String key, long value) {
        tags.put(key, new NumericTag(value));
    }

    public void putFloat(String key, float value) {
        tags.put(key, new NumericTag(value));
    }

    public void putDouble(String key, double value) {
        tags.put(key, new NumericTag(value));
    }

    public void putString(String key, String value) {
        tags.put(key, new StringTag(value));
    }

    public Optional<Number> getNumber(String key) {
        return tags.get(key) instanceof NumericTag n ? Optional.of(n.value()) : Optional.empty();
    }

    public Optional<String> getString(String key) {
        return tags.get(key) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public Optional<ListTag> getList(String key) {
        return tags.get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty();
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return getNumber(key).map(n -> n.byteValue() != 0).orElse(fallback);
    }

    public int getIntOr(String key, int fallback) {
        return getNumber(key).map(Number::intValue).orElse(fallback);
    }

    public long getLongOr(String key, long fallback) {
        return getNumber(key).map(Number::longValue).orElse(fallback);
    }

    public float getFloatOr(String key, float fallback) {
        return getNumber(key).map(Number::floatValue).orElse(fallback);
    }

    public double getDoubleOr(String key, double fallback) {
        return getNumber(key).map(Number::doubleValue).orElse(fallback);
    }

    public String getStringOr(String key, String fallback) {
        return getString(key).orElse(fallback);
    }

    @Override
    public CompoundTag copy() {
        CompoundTag out = new CompoundTag();
        tags.forEach((k, v) -> out.tags.put(k, v.copy()));
        return out;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
