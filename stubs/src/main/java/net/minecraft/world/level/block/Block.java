// Stand-in for the game's net.minecraft.world.level.block.Block: a block type with its default state and the
// few physical traits the stand-in level answers from (collision, full cube, replaceable, air, fluid).
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

public class Block implements ItemLike {
    public static final int UPDATE_CLIENTS = 2;

    private final Properties properties;
    private BlockState defaultState;

    public Block(Properties properties) {
        this.properties = properties;
        this.defaultState = new BlockState(this, Map.of());
    }

    public Properties properties() {
        return properties;
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    @Override
    public Item asItem() {
        return Item.BY_BLOCK.getOrDefault(this, Items.AIR);
    }

    /** The block entity this block keeps at its position, or null for a block without one. */
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return properties.blockEntity == null ? null : properties.blockEntity.apply(pos, state);
    }

    /** A player uses an item on this block; most blocks leave it to the item. */
    public InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hit) {
        // Returns PASS, unlike the game's default, which returns TRY_WITH_EMPTY_HAND so that the
        // block's empty-hand use is tried next.
        return InteractionResult.PASS;
    }

    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /** Shapes that join their neighbours (fences, panes) are not modelled, so a state stays as it is. */
    public static BlockState updateFromNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos) {
        return state;
    }

    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath();
    }

    public Component getName() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }

    public static class Properties {
        public boolean collision = true;
        public boolean fullCube = true;
        public boolean replaceable;
        public boolean air;
        public Fluid fluid = Fluids.EMPTY;
        public @Nullable BiFunction<BlockPos, BlockState, BlockEntity> blockEntity;

        public static Properties of() {
            return new Properties();
        }

        public Properties noCollision() {
            collision = false;
            fullCube = false;
            return this;
        }

        public Properties noOcclusion() {
            fullCube = false;
            return this;
        }

        public Properties replaceable() {
            replaceable = true;
            return this;
        }

        public Properties air() {
            air = true;
            // Here air also turns off collision and marks the block replaceable; the game's air()
            // only flags the block as air.
            return noCollision().replaceable();
        }

        public Properties blockEntity(BiFunction<BlockPos, BlockState, BlockEntity> factory) {
            blockEntity = factory;
            return this;
        }

        public Properties liquid(Fluid type) {
            fluid = type;
            // The game's liquid() takes no fluid and only flags the block; here it also stores the
            // fluid, turns off collision and marks the block replaceable.
            return noCollision().replaceable();
        }
    }
}
