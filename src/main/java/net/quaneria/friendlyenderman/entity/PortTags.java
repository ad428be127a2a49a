/*
 * Builds block tag keys in the default namespace and answers whether a block state counts as an
 * ore, using one direct block check plus a fixed list of eight ore tags.
 */
package net.quaneria.friendlyenderman.entity;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Vanilla block tags: saplings, and the ore tags used to tell whether a block is an ore. */
public final class PortTags {
    private PortTags() {}

    public static final TagKey<Block> SAPLINGS = tag("saplings");

    private static final List<TagKey<Block>> ORES = List.of(
            tag("copper_ores"), tag("gold_ores"), tag("iron_ores"), tag("coal_ores"),
            tag("diamond_ores"), tag("emerald_ores"), tag("lapis_ores"), tag("redstone_ores"));

    /**
     * Nether quartz ore is matched by block because none of the listed tags covers it; otherwise
     * the first matching tag returns true.
     */
    public static boolean isOre(BlockState state) {
        if (state.is(Blocks.NETHER_QUARTZ_ORE)) return true;
        for (TagKey<Block> ores : ORES) if (state.is(ores)) return true;
        return false;
    }

    /**
     * For example, tag("saplings") names the block tag minecraft:saplings.
     */
    private static TagKey<Block> tag(String path) {
        return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(path));
    }
}
