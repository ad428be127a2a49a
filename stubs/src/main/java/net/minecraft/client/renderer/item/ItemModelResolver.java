// Stand-in for the game's net.minecraft.client.renderer.item.ItemModelResolver: fills an item render
// state from a stack.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public class ItemModelResolver {
    public void updateForLiving(ItemStackRenderState out, ItemStack stack, ItemDisplayContext context,
                                @Nullable LivingEntity entity) {
        out.clear();
        // Only stores stack and context; the game resolves the item model here.
        if (!stack.isEmpty()) {
            out.stack = stack;
            out.displayContext = context;
        }
    }
}
