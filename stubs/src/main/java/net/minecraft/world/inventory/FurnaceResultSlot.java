// Stand-in for the game's net.minecraft.world.inventory.FurnaceResultSlot: a furnace's output slot; taking from it
// awards the taken item's "crafted" statistic and makes the furnace hand out its used recipes to the server player.
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;

public class FurnaceResultSlot extends Slot {
    public FurnaceResultSlot(Container container, int slot, int x, int y) {
        super(container, slot, x, y);
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    @Override
    public void onTake(Player player, ItemStack stack) {
        player.awardStat(Stats.ITEM_CRAFTED.get(stack.getItem()), stack.getCount());
        if (player instanceof ServerPlayer serverPlayer && container instanceof AbstractFurnaceBlockEntity furnace) {
            furnace.awardUsedRecipesAndPopExperience(serverPlayer);
        }
        super.onTake(player, stack);
    }
}
