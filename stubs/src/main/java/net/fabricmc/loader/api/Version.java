// Stand-in for Fabric Loader's net.fabricmc.loader.api.Version: the version string of a mod.
package net.fabricmc.loader.api;

/**
 * Unlike the Fabric loader's Version, this one cannot be compared with another version.
 */
public record Version(String getFriendlyString) {
}
