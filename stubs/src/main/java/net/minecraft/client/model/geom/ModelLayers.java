// Stand-in for the game's net.minecraft.client.model.geom.ModelLayers: the game's own model layers
// the stand-in renderers bake.
package net.minecraft.client.model.geom;

import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.monster.enderman.EndermanModel;
import net.minecraft.client.model.monster.illager.IllagerModel;
import net.minecraft.client.model.npc.VillagerModel;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.resources.Identifier;

/**
 * Only these four of the game's layers exist here, and createVanilla throws for any other.
 */
public final class ModelLayers {
    public static final ModelLayerLocation ENDERMAN = main("enderman");
    public static final ModelLayerLocation VILLAGER = main("villager");
    public static final ModelLayerLocation PLAYER = main("player");
    public static final ModelLayerLocation PILLAGER = main("pillager");

    private ModelLayers() {
    }

    private static ModelLayerLocation main(String model) {
        return new ModelLayerLocation(Identifier.withDefaultNamespace(model), "main");
    }

    /** The game's definition of one of its layers (made anew each time, as a resource reload would). */
    public static LayerDefinition createVanilla(ModelLayerLocation location) {
        if (location.equals(ENDERMAN)) {
            return EndermanModel.createBodyLayer();
        }
        if (location.equals(VILLAGER)) {
            return LayerDefinition.create(VillagerModel.createBodyModel(), 64, 64);
        }
        if (location.equals(PLAYER)) {
            return PlayerModel.createBodyLayer();
        }
        if (location.equals(PILLAGER)) {
            return IllagerModel.createBodyLayer();
        }
        throw new IllegalArgumentException("No model for layer " + location);
    }
}
