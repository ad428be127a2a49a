// Stand-in for the game's net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity: ingredient, fuel and
// result slots, and how often each recipe was used since the result was last taken.
package net.minecraft.world.level.block.entity;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    private final Reference2IntOpenHashMap<ResourceKey<Recipe<?>>> recipesUsed = new Reference2IntOpenHashMap<>();

    protected AbstractFurnaceBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 3);
    }

    /** Counts one use of a recipe, as each finished smelt does. */
    public void setRecipeUsed(ResourceKey<Recipe<?>> recipe) {
        recipesUsed.addTo(recipe, 1);
        setChanged();
    }

    /** Called when a player takes the result: the counted recipes are handed out and the count starts over. */
    public void awardUsedRecipesAndPopExperience(ServerPlayer player) {
        // The player argument is ignored and only the counts are cleared, whereas the game also
        // unlocks the counted recipes for the player and drops their experience as orbs.
        recipesUsed.clear();
        setChanged();
    }
}
