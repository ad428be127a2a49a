// Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.ModMetadata: id, name and version of a mod.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/**
 * Only id, name and version are kept; the Fabric loader's ModMetadata also gives description,
 * authors, dependencies and more.
 */
public record ModMetadata(String getId, String getName, Version getVersion) {
}
