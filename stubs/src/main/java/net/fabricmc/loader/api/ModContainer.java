// Stand-in for Fabric Loader's net.fabricmc.loader.api.ModContainer: one mod read from its fabric.mod.json.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * Holds only the metadata; the Fabric loader's ModContainer also gives the mod's root paths and
 * files.
 */
public record ModContainer(ModMetadata getMetadata) {
}
