/*
 * Reports a furnace-family block's collected output to Endy. Before the vanilla award logic runs,
 * it scans the shadowed per-recipe use counts, picks the recipe with the highest count, and posts
 * that recipe's path along with the kind of furnace this block entity is.
 */
package net.quaneria.friendlyenderman.mixin;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import net.quaneria.friendlyenderman.entity.EndyEvents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlastFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.SmokerBlockEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When the output of a furnace / blast furnace / smoker is collected
 * (awardUsedRecipesAndPopExperience), Endy takes notice of the most-used
 * recipe and the kind of furnace.
 */
@Mixin(AbstractFurnaceBlockEntity.class)
public abstract class FurnaceTakeMixin {

    /**
     * Vanilla's per-recipe counter, read only here; at HEAD it still holds the counts from before
     * the vanilla method body runs.
     */
    @Shadow @Final
    private Reference2IntOpenHashMap<ResourceKey<Recipe<?>>> recipesUsed;

    @Inject(method = "awardUsedRecipesAndPopExperience", at = @At("HEAD"))
    private void friendlyenderman$smelted(ServerPlayer player, CallbackInfo ci) {
        ResourceKey<Recipe<?>> best = null;
        // Starting from zero with a strict greater-than means ties keep the first entry met. For
        // example, counts 3 and 3 keep whichever is iterated first.
        int most = 0;
        var it = recipesUsed.reference2IntEntrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (e.getIntValue() > most) {
                most = e.getIntValue();
                best = e.getKey();
            }
        }
        // An empty map, or one with no positive count, reports nothing.
        if (best == null) return;
        Object self = this;
        // Smoker and blast furnace are tested first; any other subclass counts as a plain furnace.
        String furnace = self instanceof SmokerBlockEntity ? "smoker"
                : self instanceof BlastFurnaceBlockEntity ? "blast_furnace"
                : "furnace";
        EndyEvents.onSmelted(player, best.identifier().getPath(), furnace);
    }
}
