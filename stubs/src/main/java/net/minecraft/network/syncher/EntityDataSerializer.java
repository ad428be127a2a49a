// Stand-in for the game's net.minecraft.network.syncher.EntityDataSerializer: the type of one kind
// of synched value.
package net.minecraft.network.syncher;

/**
 * Empty here; the game's serializer carries a stream codec and a copy method.
 */
public interface EntityDataSerializer<T> {
}
