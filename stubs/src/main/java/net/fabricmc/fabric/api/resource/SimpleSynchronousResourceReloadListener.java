// Stand-in for the Fabric API's SimpleSynchronousResourceReloadListener: told when resources
// (re)load, on the game thread.
package net.fabricmc.fabric.api.resource;

import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Unlike the Fabric API's interface, this one does not also extend Minecraft's
 * ResourceManagerReloadListener.
 */
public interface SimpleSynchronousResourceReloadListener extends IdentifiableResourceReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
