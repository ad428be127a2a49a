// Stand-in for the game's net.minecraft.world.entity.PortalProcessor: an entity's stay in a portal
// (the host sets Entity.portalProcess while it lasts).
package net.minecraft.world.entity;

/**
 * Holds no state here, unlike the game's, which tracks the portal and time spent in it.
 */
public class PortalProcessor {
}
