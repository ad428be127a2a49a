// Stand-in for the game's net.minecraft.world.level.block.entity.CampfireBlockEntity: the four foods cooking on
// a campfire.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

public class CampfireBlockEntity extends BlockEntity {
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(4, ItemStack.EMPTY));

    public CampfireBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** The items with a campfire cooking recipe among those the stand-in Items define. */
    private static Set<Item> cookable() {
        return Set.of(Items.BEEF, Items.CHICKEN, Items.COD, Items.MUTTON, Items.PORKCHOP, Items.POTATO,
                Items.RABBIT, Items.SALMON);
    }

    /** Puts one of the stack on the first free spot when it can be cooked here; true when it was placed. */
    public boolean placeFood(ServerLevel level, LivingEntity cook, ItemStack stack) {
        // A fixed item set stands in for the game's recipe lookup, and no cooking time, game event
        // or client update follows a placement.
        if (stack.isEmpty() || !cookable().contains(stack.getItem())) return false;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, stack.copyWithCount(1));
                stack.consume(1, cook);
                setChanged();
                return true;
            }
        }
        return false;
    }
}
