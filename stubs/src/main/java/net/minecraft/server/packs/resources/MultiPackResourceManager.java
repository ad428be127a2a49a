// Stand-in for the game's net.minecraft.server.packs.resources.MultiPackResourceManager: the packs on the class
// path (the mod's own jar/resources), read under assets/ or data/ by PackType.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements ResourceManager {
    private final PackType type;
    private final ClassLoader loader;

    public MultiPackResourceManager(PackType type, ClassLoader loader) {
        this.type = type;
        this.loader = loader;
    }

    @Override
    public List<Resource> getResourceStack(Identifier id) {
        String path = type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath();
        List<Resource> out = new ArrayList<>();
        try {
            // Each copy on the class path becomes one resource, in the class loader's order,
            // rather than one per loaded pack as in the game.
            Enumeration<URL> urls = loader.getResources(path);
            for (URL url : Collections.list(urls)) out.add(new Resource(url::openStream));
        } catch (IOException e) {
            return List.of();
        }
        return out;
    }
}
