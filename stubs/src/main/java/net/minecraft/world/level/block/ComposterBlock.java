// Stand-in for the game's net.minecraft.world.level.block.ComposterBlock: the composter and the chance each
// compostable item (of those the stand-in Items define) has to raise its level.
package net.minecraft.world.level.block;

import it.unimi.dsi.fastutil.objects.Object2FloatMap;
import it.unimi.dsi.fastutil.objects.Object2FloatOpenHashMap;

import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class ComposterBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_COMPOSTER;
    public static final Object2FloatMap<ItemLike> COMPOSTABLES = new Object2FloatOpenHashMap<>();

    public ComposterBlock(Properties properties) {
        super(properties.noOcclusion());
        registerDefaultState(defaultBlockState().with(LEVEL, 0));
    }

    /** Fills COMPOSTABLES; run once the items exist (BuiltInRegistries.bootstrap). */
    public static void bootStrap() {
        // The map keeps fastutil's default return value of 0, so an unlisted item reads as 0 here.
        // The game's bootStrap sets that default to -1.
        if (!COMPOSTABLES.isEmpty()) return;
        for (ItemLike item : new ItemLike[] {Items.DRIED_KELP, Items.GLOW_BERRIES, Items.SWEET_BERRIES}) {
            COMPOSTABLES.put(item.asItem(), 0.3F);
        }
        COMPOSTABLES.put(Items.MELON_SLICE.asItem(), 0.5F);
        for (ItemLike item : new ItemLike[] {Items.APPLE, Items.BEETROOT, Items.CARROT, Items.POTATO,
                Items.CARVED_PUMPKIN, Items.ALLIUM, Items.AZURE_BLUET, Items.BLUE_ORCHID, Items.CORNFLOWER,
                Items.DANDELION, Items.LILY_OF_THE_VALLEY, Items.ORANGE_TULIP, Items.OXEYE_DAISY, Items.PINK_TULIP,
                Items.POPPY, Items.RED_TULIP, Items.WHITE_TULIP, Items.WITHER_ROSE, Items.TORCHFLOWER,
                Items.OPEN_EYEBLOSSOM, Items.CLOSED_EYEBLOSSOM}) {
            COMPOSTABLES.put(item.asItem(), 0.65F);
        }
        for (ItemLike item : new ItemLike[] {Items.BAKED_POTATO, Items.BREAD, Items.COOKIE}) {
            COMPOSTABLES.put(item.asItem(), 0.85F);
        }
        COMPOSTABLES.put(Items.PUMPKIN_PIE.asItem(), 1.0F);
    }
}
