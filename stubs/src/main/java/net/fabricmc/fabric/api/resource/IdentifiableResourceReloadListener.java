// Stand-in for the Fabric API's IdentifiableResourceReloadListener: a reload listener with an id.
package net.fabricmc.fabric.api.resource;

import net.minecraft.resources.Identifier;

public interface IdentifiableResourceReloadListener {
    /**
     * The Fabric API's interface also has getFabricDependencies(), so a listener there can ask to
     * run after others; here it cannot.
     */
    Identifier getFabricId();
}
