// Stand-in for the game's net.minecraft.client.model.monster.enderman.EndermanModel: the humanoid
// model whose arms hold a carried block out and whose head lifts off the jaw when angry.
package net.minecraft.client.model.monster.enderman;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.state.EndermanRenderState;

public class EndermanModel<T extends EndermanRenderState> extends HumanoidModel<T> {
    public EndermanModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createBodyLayer() {
        // The game's enderman layer replaces the humanoid parts with long thin arms and legs; this
        // stub keeps the plain humanoid mesh.
        return LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE, -14.0F), 64, 32);
    }

    @Override
    public void setupAnim(T state) {
        super.setupAnim(state);
        if (!state.carriedBlock.isEmpty()) {
            rightArm.xRot = -0.5F;
            leftArm.xRot = -0.5F;
            rightArm.zRot = 0.05F;
            leftArm.zRot = -0.05F;
        }
        if (state.isCreepy) {
            head.y -= 5.0F;
        }
    }
}
