// Stand-in for the game's net.minecraft.nbt.NbtOps: lets codecs write into and read from tags.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createInt(int value) {
        // Every number becomes the one NumericTag record holding the boxed value, whereas the
        // game's NbtOps gives a tag class per width: IntTag from createInt, LongTag from
        // createLong and ByteTag from createBoolean.
        return new NumericTag(value);
    }

    @Override
    public Tag createLong(long value) {
        return new NumericTag(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return new NumericTag((byte) (value ? 1 : 0));
    }

    @Override
    public Tag createString(String value) {
        return new StringTag(value);
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.value())
                : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value())
                : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public Tag createList(Stream<Tag> input) {
        ListTag list = new ListTag();
        input.forEach(list::add);
        return list;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        return input instanceof ListTag l ? DataResult.success(l.stream())
                : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public Tag createMap(Map<Tag, Tag> map) {
        CompoundTag out = new CompoundTag();
        map.forEach((k, v) -> out.put(k instanceof StringTag s ? s.value() : String.valueOf(k), v));
        return out;
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        List<Pair<Tag, Tag>> out = new ArrayList<>();
        for (String key : c.keySet()) out.add(Pair.of(new StringTag(key), c.get(key)));
        return DataResult.success(out.stream());
    }

    /** The same value in another format. */
    public static <T> T convertTo(DynamicOps<T> ops, Tag tag) {
        if (ops == (DynamicOps<?>) INSTANCE) {
            @SuppressWarnings("unchecked") T same = (T) tag;
            return same;
        }
        if (tag instanceof CompoundTag c) {
            Map<T, T> map = new java.util.LinkedHashMap<>();
            for (String key : c.keySet()) map.put(ops.createString(key), convertTo(ops, c.get(key)));
            return ops.createMap(map);
        }
        if (tag instanceof ListTag l) return ops.createList(l.stream().map(t -> convertTo(ops, t)));
        if (tag instanceof StringTag s) return ops.createString(s.value());
        if (tag instanceof NumericTag n) {
            return n.value() instanceof Integer || n.value() instanceof Byte || n.value() instanceof Short
                    ? ops.createInt(n.value().intValue()) : ops.createLong(n.value().longValue());
        }
        return ops.empty();
    }

    /** A value of another format as a tag: a map, a list, a string or a number, whichever it reads as. */
    public static <T> Tag convertFrom(DynamicOps<T> ops, T input) {
        if (ops == (DynamicOps<?>) INSTANCE) return (Tag) input;
        var map = ops.getMapValues(input);
        if (map.isSuccess()) {
            CompoundTag out = new CompoundTag();
            map.getOrThrow().forEach(p -> out.put(ops.getStringValue(p.getFirst()).getOrThrow(),
                    convertFrom(ops, p.getSecond())));
            return out;
        }
        var list = ops.getStream(input);
        if (list.isSuccess()) {
            ListTag out = new ListTag();
            list.getOrThrow().forEach(t -> out.add(convertFrom(ops, t)));
            return out;
        }
        var string = ops.getStringValue(input);
        if (string.isSuccess()) return new StringTag(string.getOrThrow());
        var number = ops.getNumberValue(input);
        return number.isSuccess() ? new NumericTag(number.getOrThrow()) : EndTag.INSTANCE;
    }
}
