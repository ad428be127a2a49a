// Stand-in for the game's net.minecraft.commands.arguments.blocks.BlockStateParser: reads a block
// state written as id[property=value,...], e.g. "minecraft:oak_log[axis=x]".
package net.minecraft.commands.arguments.blocks;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import org.jspecify.annotations.Nullable;

public final class BlockStateParser {
    private BlockStateParser() {
    }

    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String input, boolean allowNbt)
            throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        int start = reader.getCursor();
        while (reader.canRead() && (StringReader.isAllowedInUnquotedString(reader.peek()) || reader.peek() == ':'
                || reader.peek() == '/')) {
            reader.skip();
        }
        String name = input.substring(start, reader.getCursor());
        Identifier id = Identifier.parse(name);
        Block block = blocks.get(ResourceKey.create(Registries.BLOCK, id)).map(h -> h.value()).orElse(null);
        if (block == null) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Unknown block type '" + id + "'");
        }
        BlockState state = block.defaultBlockState();
        Map<Property<?>, Comparable<?>> properties = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                reader.skipWhitespace();
                int at = reader.getCursor();
                String key = reader.readString();
                Property<?> property = find(state, key);
                if (property == null) {
                    reader.setCursor(at);
                    throw CommandSyntaxException.at(reader, "Block " + id + " does not have property '" + key + "'");
                }
                if (properties.containsKey(property)) {
                    reader.setCursor(at);
                    throw CommandSyntaxException.at(reader, "Property '" + key + "' can only be set once for block " + id);
                }
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                int valueAt = reader.getCursor();
                String value = reader.readString();
                state = set(state, property, value, properties);
                if (state == null) {
                    reader.setCursor(valueAt);
                    throw CommandSyntaxException.at(reader, "Block " + id + " does not accept '" + value + "' for "
                            + key + " property");
                }
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                } else if (!reader.canRead() || reader.peek() != ']') {
                    throw CommandSyntaxException.at(reader, "Expected closing ] for block state properties");
                }
            }
            reader.expect(']');
        }
        // The game's parser reads {...} block data when allowNbt is true, but here braces are
        // always an error and nbt is always null.
        if (reader.canRead()) {
            throw CommandSyntaxException.at(reader, allowNbt && reader.peek() == '{'
                    ? "Block data is not read by this stand-in" : "Expected whitespace to end one argument, but found trailing data");
        }
        return new BlockResult(state, properties, null);
    }

    private static @Nullable Property<?> find(BlockState state, String name) {
        for (Property<?> property : state.getProperties()) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }

    private static <T extends Comparable<T>> @Nullable BlockState set(BlockState state, Property<T> property, String text,
                                                                       Map<Property<?>, Comparable<?>> properties) {
        for (T value : property.getPossibleValues()) {
            String name = value instanceof StringRepresentable s ? s.getSerializedName()
                    : value.toString().toLowerCase(Locale.ROOT);
            if (name.equals(text)) {
                properties.put(property, value);
                return state.setValue(property, value);
            }
        }
        return null;
    }

    public record BlockResult(BlockState blockState, Map<Property<?>, Comparable<?>> properties,
                              @Nullable CompoundTag nbt) {
    }
}
