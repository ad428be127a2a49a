// Stand-in for the game's net.minecraft.client.model.object.boat.BoatModel: the boat's layer (hull
// boards, 128x64 texture).
package net.minecraft.client.model.object.boat;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class BoatModel {
    private BoatModel() {
    }

    public static LayerDefinition createBoatModel() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        float half = (float) (Math.PI / 2);
        root.addOrReplaceChild("bottom", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-14.0F, -9.0F, -3.0F, 28.0F, 16.0F, 3.0F), PartPose.offsetAndRotation(0.0F, 3.0F, 1.0F, half, 0.0F, 0.0F));
        root.addOrReplaceChild("back", CubeListBuilder.create().texOffs(0, 19)
                .addBox(-13.0F, -7.0F, -1.0F, 18.0F, 6.0F, 2.0F), PartPose.offsetAndRotation(-15.0F, 4.0F, 4.0F, 0.0F, half * 3, 0.0F));
        root.addOrReplaceChild("front", CubeListBuilder.create().texOffs(0, 27)
                .addBox(-8.0F, -7.0F, -1.0F, 16.0F, 6.0F, 2.0F), PartPose.offsetAndRotation(15.0F, 4.0F, 0.0F, 0.0F, half, 0.0F));
        root.addOrReplaceChild("right", CubeListBuilder.create().texOffs(0, 35)
                .addBox(-14.0F, -7.0F, -1.0F, 28.0F, 6.0F, 2.0F), PartPose.offsetAndRotation(0.0F, 4.0F, -9.0F, 0.0F, half * 2, 0.0F));
        root.addOrReplaceChild("left", CubeListBuilder.create().texOffs(0, 43)
                .addBox(-14.0F, -7.0F, -1.0F, 28.0F, 6.0F, 2.0F), PartPose.offset(0.0F, 4.0F, 9.0F));
        // The game's boat layer also has the two paddles; this stub has only the five hull boards.
        return LayerDefinition.create(mesh, 128, 64);
    }
}
