// Stand-in for the game's net.minecraft.world.entity.ai.village.poi.PoiType: how many mobs may
// hold one point of this kind.
package net.minecraft.world.entity.ai.village.poi;

/**
 * Holds only maxTickets.
 */
public record PoiType(int maxTickets) {
}
