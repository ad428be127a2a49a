// Stand-in for the game's net.minecraft.client.model.geom.builders.CubeDefinition: one box of a part
// before baking. PreviewFigure reaches texCoord and texScale by reflection.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public final class CubeDefinition {
    private final float minX;
    private final float minY;
    private final float minZ;
    private final float sizeX;
    private final float sizeY;
    private final float sizeZ;
    private final CubeDeformation grow;
    private final boolean mirror;
    private UVPair texCoord;
    private UVPair texScale;

    CubeDefinition(int texU, int texV, float minX, float minY, float minZ, float sizeX, float sizeY, float sizeZ,
                   CubeDeformation grow, boolean mirror, float texScaleU, float texScaleV) {
        this.texCoord = new UVPair(texU, texV);
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.grow = grow;
        this.mirror = mirror;
        this.texScale = new UVPair(texScaleU, texScaleV);
    }

    public ModelPart.Cube bake(int texWidth, int texHeight) {
        return new ModelPart.Cube(minX - grow.growX, minY - grow.growY, minZ - grow.growZ,
                minX + sizeX + grow.growX, minY + sizeY + grow.growY, minZ + sizeZ + grow.growZ,
                texCoord.u(), texCoord.v(), texScale.u(), texScale.v(), texWidth, texHeight, mirror);
    }
}
