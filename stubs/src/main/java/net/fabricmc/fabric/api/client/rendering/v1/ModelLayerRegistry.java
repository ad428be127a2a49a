// Stand-in for the Fabric API's ModelLayerRegistry: the layer definition of each model layer a mod
// adds.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import org.jspecify.annotations.Nullable;

public final class ModelLayerRegistry {
    private static final Map<ModelLayerLocation, TexturedLayerDefinitionProvider> LAYERS = new LinkedHashMap<>();

    private ModelLayerRegistry() {
    }

    public static void registerModelLayer(ModelLayerLocation location, TexturedLayerDefinitionProvider provider) {
        LAYERS.put(location, provider);
    }

    /** Creates the registered layer's definition, or null when none is registered (for the host). */
    public static @Nullable LayerDefinition createLayerDefinition(ModelLayerLocation location) {
        TexturedLayerDefinitionProvider provider = LAYERS.get(location);
        return provider == null ? null : provider.createModelData();
    }

    @FunctionalInterface
    public interface TexturedLayerDefinitionProvider {
        LayerDefinition createModelData();
    }
}
