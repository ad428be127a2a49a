// Stand-in for the game's net.minecraft.client.renderer.SubmitNodeCollector: takes what a renderer
// submits this frame. A model is posed (setupAnim) when submitted, as drawing it would; every
// submission is kept, with its order and a copy of the pose, in a list a test can read.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

public class SubmitNodeCollector {
    /** One submission: kind is "model", "block", "item" or "name_tag"; what is the model, block state, item stack or text. */
    public record Node(String kind, Object what, @Nullable Object state, @Nullable RenderType renderType,
                       int light, int overlay, int tintColor, int outlineColor, int order, Matrix4f pose) {
    }

    /** Crumbling overlay of a block being broken (never used here). */
    public record CrumblingOverlay(int progress) {
    }

    private final List<Node> nodes;
    private final int order;

    public SubmitNodeCollector() {
        this(new ArrayList<>(), 0);
    }

    private SubmitNodeCollector(List<Node> nodes, int order) {
        this.nodes = nodes;
        this.order = order;
    }

    public List<Node> nodes() {
        return nodes;
    }

    public SubmitNodeCollector order(int order) {
        return new SubmitNodeCollector(nodes, order);
    }

    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                                int light, int overlay, int outlineColor, @Nullable CrumblingOverlay crumbling) {
        submitModel(model, state, poseStack, renderType, light, overlay, -1, outlineColor, crumbling);
    }

    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                                int light, int overlay, int tintColor, int outlineColor,
                                @Nullable CrumblingOverlay crumbling) {
        // The model is posed at submission here, where the game poses it when the collected node
        // is drawn.
        model.setupAnim(state);
        add("model", model, state, renderType, light, overlay, tintColor, outlineColor, poseStack);
    }

    public void submitBlock(BlockState block, PoseStack poseStack, int light, int overlay, int outlineColor) {
        add("block", block, null, null, light, overlay, -1, outlineColor, poseStack);
    }

    public void submitItem(ItemStackRenderState item, PoseStack poseStack, int light, int overlay, int outlineColor) {
        add("item", item.stack, item.displayContext, null, light, overlay, -1, outlineColor, poseStack);
    }

    public void submitNameTag(PoseStack poseStack, Component text, int light) {
        add("name_tag", text, null, null, light, 0, -1, 0, poseStack);
    }

    private void add(String kind, Object what, @Nullable Object state, @Nullable RenderType type, int light,
                     int overlay, int tint, int outline, PoseStack poseStack) {
        // Nothing is drawn; the node is only recorded.
        nodes.add(new Node(kind, what, state, type, light, overlay, tint, outline, order,
                new Matrix4f(poseStack.last().pose())));
    }
}
