/*
 * Loot function that replaces the stack's map data with an explorer map of the nearest camp
 * structure and puts a red X on the camp. `run` needs an origin in the loot context: it searches
 * outward from that block, creates a new map centred on the camp, moves that map's id onto the
 * incoming stack, then shades the terrain and adds the marker. An empty stack, a missing origin,
 * an unregistered camp structure or no camp within range each return the stack unchanged.
 * `register` ties the codec to the loot function id so loot tables can refer to it.
 */
package net.quaneria.friendlyenderman.entity.camp;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.quaneria.friendlyenderman.FriendlyEnderman;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemConditionalFunction;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.phys.Vec3;

/**
 * Loot function that turns the stack into an explorer map of the nearest Pillager Camp, marked with a red X.
 */
public final class CampMapFunction extends LootItemConditionalFunction {
	/**
	 * The codec reads only the shared condition list, so in a loot table this function takes no
	 * settings of its own.
	 */
	public static final MapCodec<CampMapFunction> CODEC =
			RecordCodecBuilder.mapCodec(i -> commonFields(i).apply(i, CampMapFunction::new));
	/**
	 * Passed as the radius to `findNearestMapStructure`.
	 */
	private static final int SEARCH_RADIUS = 100;

	private CampMapFunction(List<LootItemCondition> condition) {
		super(condition);
	}

	/**
	 * Loot tables can only refer to `friendlyenderman:camp_map` once this registration has run.
	 */
	public static void register() {
		Registry.register(BuiltInRegistries.LOOT_FUNCTION_TYPE,
				Identifier.fromNamespaceAndPath("friendlyenderman", "camp_map"), CODEC);
	}

	/**
	 * With an empty condition list the function applies every time its loot entry is used.
	 */
	public static CampMapFunction create() {
		return new CampMapFunction(List.of());
	}

	@Override
	public MapCodec<CampMapFunction> codec() {
		return CODEC;
	}

	@Override
	protected ItemStack run(ItemStack stack, LootContext context) {
		Vec3 origin = context.getOptionalParameter(LootContextParams.ORIGIN);
		// Without an origin there is no point to search from.
		if (stack.isEmpty() || origin == null) {
			return stack;
		}
		ServerLevel level = context.getLevel();
		BlockPos from = BlockPos.containing(origin);
		Optional<Holder.Reference<Structure>> camp = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).get(CampManager.CAMP);
		if (camp.isEmpty()) {
			FriendlyEnderman.LOGGER.warn("Pillager Camp Map: the camp structure isn't registered");
			return stack;
		}
		// null when no camp is close enough to find — that is a real answer, not a reason to crash.
		var nearest = level.getChunkSource().getGenerator()
				.findNearestMapStructure(level, HolderSet.direct(camp.get()), from, SEARCH_RADIUS, false);
		// The search result is a pair whose first half is the camp's position.
		BlockPos found = nearest == null ? null : nearest.getFirst();
		if (found == null) {
			FriendlyEnderman.LOGGER.warn("Pillager Camp Map at {}: no camp found nearby", from);
			return stack;
		}
		// The cast truncates the distance: a squared distance of 250000 logs as 500 blocks.
		FriendlyEnderman.LOGGER.info("Pillager Camp Map at {} leads to the camp at {} ({} blocks)",
				from, found, (int) Math.sqrt(from.distSqr(found)));

		// create a fresh map centred on the camp, reuse its id for this stack, shade it and mark the camp.
		ItemStack fresh = MapItem.create(level, found.getX(), found.getZ(), (byte) 1, true, true);
		// Only the map id moves onto the original stack, so its other components stay; the `fresh`
		// stack itself is dropped.
		stack.set(DataComponents.MAP_ID, fresh.get(DataComponents.MAP_ID));
		// This must run after the id is copied, since the shading finds the map data through the
		// stack's own id.
		MapItem.renderBiomePreviewMap(level, stack);
		MapItemSavedData.addTargetDecoration(stack, found, "+", MapDecorationTypes.RED_X);
		return stack;
	}
}
