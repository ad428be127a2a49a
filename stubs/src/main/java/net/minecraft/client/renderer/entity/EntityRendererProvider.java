// Stand-in for the game's net.minecraft.client.renderer.entity.EntityRendererProvider: makes an
// entity's renderer; the context bakes model layers (a mod's from Fabric's ModelLayerRegistry,
// else the game's own).
package net.minecraft.client.renderer.entity;

import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    class Context {
        private final ItemModelResolver itemModelResolver = new ItemModelResolver();

        /**
         * The game bakes from its loaded model set; this stub builds the layer definition anew on
         * every call.
         */
        public ModelPart bakeLayer(ModelLayerLocation location) {
            LayerDefinition layer = ModelLayerRegistry.createLayerDefinition(location);
            if (layer == null) {
                layer = ModelLayers.createVanilla(location);
            }
            return layer.bakeRoot();
        }

        public ItemModelResolver getItemModelResolver() {
            return itemModelResolver;
        }
    }
}
