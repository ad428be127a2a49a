// Stand-in for the game's net.minecraft.server.packs.resources.ResourceManager: finds pack files by id.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    /** Every pack's copy of the file, lowest pack first. */
    List<Resource> getResourceStack(Identifier id);

    default Optional<Resource> getResource(Identifier id) {
        List<Resource> stack = getResourceStack(id);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
    }

    default InputStream open(Identifier id) throws IOException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString())).open();
    }
}
