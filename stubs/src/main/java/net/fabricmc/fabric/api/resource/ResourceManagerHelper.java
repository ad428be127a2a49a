// Stand-in for the Fabric API's ResourceManagerHelper: the reload listeners of one pack type (client
// resources or server data); the host runs them when it loads that type's resources.
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ResourceManagerHelper {
    private static final Map<PackType, ResourceManagerHelper> HELPERS = new EnumMap<>(PackType.class);

    private final List<IdentifiableResourceReloadListener> listeners = new ArrayList<>();

    private ResourceManagerHelper() {
    }

    public static synchronized ResourceManagerHelper get(PackType type) {
        return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper());
    }

    public void registerReloadListener(IdentifiableResourceReloadListener listener) {
        for (IdentifiableResourceReloadListener l : listeners) {
            if (l.getFabricId().equals(listener.getFabricId())) {
                throw new IllegalStateException("Tried to register resource reload listener "
                        + listener.getFabricId() + " twice!");
            }
        }
        listeners.add(listener);
    }

    /** Runs every listener, in order, on the loaded resources (called by the host). */
    public void reload(ResourceManager manager) {
        for (IdentifiableResourceReloadListener l : listeners) {
            // Other listeners are skipped, and the rest run in registration order. The Fabric API
            // runs every reload listener and orders them by their dependencies.
            if (l instanceof SimpleSynchronousResourceReloadListener simple) {
                simple.onResourceManagerReload(manager);
            }
        }
    }
}
