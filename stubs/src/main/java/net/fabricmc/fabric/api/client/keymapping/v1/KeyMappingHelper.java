// Stand-in for the Fabric API's KeyMappingHelper: adds a mod's key mapping to the game's controls.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> MAPPINGS = new ArrayList<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        if (MAPPINGS.contains(mapping)) {
            throw new IllegalArgumentException("Attempted to register a key mapping twice");
        }
        // Only records it; Fabric's helper also adds it to the game's controls.
        MAPPINGS.add(mapping);
        return mapping;
    }
}
