// Stand-in for the game's net.minecraft.client.renderer.item.ItemStackRenderState: the item to draw
// and how it is held; submitting it records an item node.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public class ItemStackRenderState {
    public ItemStack stack = ItemStack.EMPTY;
    public @Nullable ItemDisplayContext displayContext;

    public boolean isEmpty() {
        // Empty here when the stack is; the game's state is empty when it has no model layers.
        return stack.isEmpty();
    }

    public void clear() {
        stack = ItemStack.EMPTY;
        displayContext = null;
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        collector.submitItem(this, poseStack, light, overlay, outlineColor);
    }
}
