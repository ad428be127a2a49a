// Stand-in for the game's net.minecraft.client.renderer.entity.EndermanRenderer: the enderman model
// with its eyes and carried-block layers; copies the angry look and the carried block.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.monster.enderman.EndermanModel;
import net.minecraft.client.renderer.entity.layers.CarriedBlockLayer;
import net.minecraft.client.renderer.entity.layers.EnderEyesLayer;
import net.minecraft.client.renderer.entity.state.EndermanRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.level.block.state.BlockState;

public class EndermanRenderer extends MobRenderer<EnderMan, EndermanRenderState, EndermanModel<EndermanRenderState>> {
    private static final Identifier ENDERMAN_LOCATION = Identifier.withDefaultNamespace("textures/entity/enderman/enderman.png");

    public EndermanRenderer(EntityRendererProvider.Context context) {
        super(context, new EndermanModel<>(context.bakeLayer(ModelLayers.ENDERMAN)), 0.5F);
        addLayer(new EnderEyesLayer(this));
        addLayer(new CarriedBlockLayer(this));
    }

    @Override
    public EndermanRenderState createRenderState() {
        return new EndermanRenderState();
    }

    @Override
    public void extractRenderState(EnderMan entity, EndermanRenderState state, float partialTicks) {
        // The game's renderer also jitters an angry enderman's render offset each frame; this stub
        // leaves the offset as the base renderer gives it.
        super.extractRenderState(entity, state, partialTicks);
        state.isCreepy = entity.isCreepy();
        BlockState carried = entity.getCarriedBlock();
        if (carried == null) {
            state.carriedBlock.clear();
        } else {
            state.carriedBlock.set(carried);
        }
    }

    @Override
    public Identifier getTextureLocation(EndermanRenderState state) {
        return ENDERMAN_LOCATION;
    }
}
