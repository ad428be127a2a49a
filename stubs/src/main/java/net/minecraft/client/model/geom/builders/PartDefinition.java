// Stand-in for the game's net.minecraft.client.model.geom.builders.PartDefinition: a part's boxes,
// pose and named children, baked into a ModelPart tree. PreviewFigure reaches the cube list (the
// only List field) by reflection.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final List<CubeDefinition> cubes;
    private final PartPose partPose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(List<CubeDefinition> cubes, PartPose partPose) {
        this.cubes = new ArrayList<>(cubes);
        this.partPose = partPose;
    }

    public PartDefinition addOrReplaceChild(String name, CubeListBuilder builder, PartPose pose) {
        PartDefinition child = new PartDefinition(builder.getCubes(), pose);
        // Unlike the game's addOrReplaceChild, which moves the replaced part's children onto the
        // new part, this stub drops them when a name is reused.
        children.put(name, child);
        return child;
    }

    public PartDefinition getChild(String name) {
        return children.get(name);
    }

    public Set<Map.Entry<String, PartDefinition>> getChildren() {
        return children.entrySet();
    }

    public ModelPart bake(int texWidth, int texHeight) {
        Map<String, ModelPart> baked = new HashMap<>();
        for (Map.Entry<String, PartDefinition> child : children.entrySet()) {
            baked.put(child.getKey(), child.getValue().bake(texWidth, texHeight));
        }
        List<ModelPart.Cube> bakedCubes = new ArrayList<>();
        for (CubeDefinition cube : cubes) {
            bakedCubes.add(cube.bake(texWidth, texHeight));
        }
        ModelPart part = new ModelPart(bakedCubes, baked);
        part.setInitialPose(partPose);
        part.loadPose(partPose);
        return part;
    }
}
