// Stand-in for the game's net.minecraft.client.renderer.entity.IllagerRenderer: the illager model over
// an illager's render state.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.monster.illager.IllagerModel;
import net.minecraft.client.renderer.entity.state.IllagerRenderState;
import net.minecraft.world.entity.monster.illager.AbstractIllager;

public abstract class IllagerRenderer<T extends AbstractIllager, S extends IllagerRenderState>
        extends MobRenderer<T, S, IllagerModel<S>> {
    protected IllagerRenderer(EntityRendererProvider.Context context, IllagerModel<S> model, float shadowRadius) {
        super(context, model, shadowRadius);
    }

    /**
     * Nothing illager-specific is copied here; the game's renderer also fills arm pose and riding
     * state.
     */
    @Override
    public void extractRenderState(T entity, S state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
    }
}
