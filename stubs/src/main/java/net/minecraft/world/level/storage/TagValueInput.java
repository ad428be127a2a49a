// Stand-in for the game's net.minecraft.world.level.storage.TagValueInput: a ValueInput reading from a CompoundTag.
package net.minecraft.world.level.storage;

import java.util.Optional;

import com.mojang.serialization.Codec;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueInput implements ValueInput {
    private final ProblemReporter problems;
    private final HolderLookup.Provider lookup;
    private final CompoundTag input;

    private TagValueInput(ProblemReporter problems, HolderLookup.Provider lookup, CompoundTag input) {
        this.problems = problems;
        this.lookup = lookup;
        this.input = input;
    }

    public static ValueInput create(ProblemReporter problems, HolderLookup.Provider lookup, CompoundTag input) {
        return new TagValueInput(problems, lookup, input);
    }

    @Override
    public boolean getBooleanOr(String key, boolean fallback) {
        return input.getBooleanOr(key, fallback);
    }

    @Override
    public int getIntOr(String key, int fallback) {
        return input.getIntOr(key, fallback);
    }

    @Override
    public long getLongOr(String key, long fallback) {
        return input.getLongOr(key, fallback);
    }

    @Override
    public float getFloatOr(String key, float fallback) {
        return input.getFloatOr(key, fallback);
    }

    @Override
    public double getDoubleOr(String key, double fallback) {
        return input.getDoubleOr(key, fallback);
    }

    @Override
    public String getStringOr(String key, String fallback) {
        return input.getStringOr(key, fallback);
    }

    @Override
    public Optional<String> getString(String key) {
        return input.getString(key);
    }

    @Override
    public Optional<Integer> getInt(String key) {
        return input.getNumber(key).map(Number::intValue);
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = input.get(key);
        if (tag == null) return Optional.empty();
        // Decodes with plain NbtOps, so the lookup takes no part; the game's class decodes through
        // registry-aware ops.
        return codec.parse(NbtOps.INSTANCE, tag).resultOrPartial(e -> problems.report(key + ": " + e));
    }

    @Override
    public Optional<ValueInput> child(String key) {
        // The child shares this reader's reporter as is; the game's class gives it a reporter
        // scoped to the key.
        return input.getCompound(key).map(c -> new TagValueInput(problems, lookup, c));
    }

    @Override
    public HolderLookup.Provider lookup() {
        return lookup;
    }
}
