// Stand-in for the game's net.minecraft.client.model.geom.builders.MaterialDefinition: the texture
// size a layer is made for (width first, then height; PreviewFigure reads them by reflection).
package net.minecraft.client.model.geom.builders;

public class MaterialDefinition {
    final int xTexSize;
    final int yTexSize;

    public MaterialDefinition(int xTexSize, int yTexSize) {
        this.xTexSize = xTexSize;
        this.yTexSize = yTexSize;
    }
}
