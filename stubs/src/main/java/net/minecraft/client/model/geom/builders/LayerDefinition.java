// Stand-in for the game's net.minecraft.client.model.geom.builders.LayerDefinition: a mesh plus its
// texture size, baked into a ModelPart tree. PreviewFigure reaches both fields by reflection.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public class LayerDefinition {
    private final MeshDefinition mesh;
    private final MaterialDefinition material;

    private LayerDefinition(MeshDefinition mesh, MaterialDefinition material) {
        this.mesh = mesh;
        this.material = material;
    }

    public static LayerDefinition create(MeshDefinition mesh, int texWidth, int texHeight) {
        return new LayerDefinition(mesh, new MaterialDefinition(texWidth, texHeight));
    }

    public ModelPart bakeRoot() {
        return mesh.getRoot().bake(material.xTexSize, material.yTexSize);
    }
}
