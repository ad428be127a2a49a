// Stand-in for the game's net.minecraft.world.level.saveddata.maps.MapDecorationType: a kind of map marker.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.resources.Identifier;

public record MapDecorationType(Identifier assetId) {
}
