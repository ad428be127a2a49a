// Stand-in for the game's net.minecraft.world.level.block.state.BlockState: a block plus its property values.
// Immutable; setValue gives a new state.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return holder().is(tag);
    }

    public boolean is(Holder<Block> other) {
        return block == other.value();
    }

    private Holder<Block> holder() {
        return BuiltInRegistries.BLOCK.wrapAsHolder(block);
    }

    public boolean isAir() {
        return block.properties().air;
    }

    public boolean canBeReplaced() {
        return block.properties().replaceable;
    }

    public boolean blocksMotion() {
        return block.properties().collision;
    }

    public boolean isSolid() {
        return block.properties().collision;
    }

    public FluidState getFluidState() {
        return block.properties().fluid.defaultFluidState();
    }

    public Collection<Property<?>> getProperties() {
        return Collections.unmodifiableSet(values.keySet());
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        }
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        // Only the property's presence is checked; the game also throws when the value is not
        // among the property's allowed values.
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        return with(property, value);
    }

    /** A copy holding one more (or another) property value; Block uses it to build its default state. */
    public <T extends Comparable<T>> BlockState with(Property<T> property, T value) {
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        return new BlockState(block, copy);
    }

    /** Turns every horizontal facing value this state holds. */
    @SuppressWarnings("unchecked")
    public BlockState rotate(Rotation rotation) {
        // Every Direction value is turned here, while the game leaves the state to the block,
        // whose default rotate returns it unchanged.
        BlockState out = this;
        for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
            if (e.getValue() instanceof Direction d) {
                out = out.with((Property<Direction>) e.getKey(), rotation.rotate(d));
            }
        }
        return out;
    }

    /** Flips every horizontal facing value this state holds across the mirror's axis. */
    @SuppressWarnings("unchecked")
    public BlockState mirror(Mirror mirror) {
        // As with rotate, the game hands this to the block, which by default returns the state
        // unchanged.
        BlockState out = this;
        for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
            if (e.getValue() instanceof Direction d) {
                boolean flip = mirror == Mirror.LEFT_RIGHT ? d.getStepZ() != 0 : mirror == Mirror.FRONT_BACK && d.getStepX() != 0;
                if (flip) out = out.with((Property<Direction>) e.getKey(), d.getOpposite());
            }
        }
        return out;
    }

    public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand,
                                       BlockHitResult hit) {
        return block.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return block.canSurvive(this, level, pos);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        // Only three shapes exist here, from the collision and full-cube flags, in place of each
        // block's own shape.
        if (!block.properties().collision) return VoxelShape.EMPTY;
        return block.properties().fullCube ? VoxelShape.BLOCK : VoxelShape.PARTIAL;
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos) == VoxelShape.BLOCK;
    }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        // The face is ignored: only full cubes are sturdy here, whereas the game tests the shape
        // on that face, so a bottom slab is sturdy on its underside.
        return isCollisionShapeFullBlock(level, pos);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() {
        return block.hashCode() * 31 + values.hashCode();
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(block) + "}" + (values.isEmpty() ? "" : values);
    }
}
