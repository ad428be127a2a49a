// Stand-in for the game's net.minecraft.network.syncher.SyncedDataHolder: what owns synched data
// (an entity); told when a value changes.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    /**
     * An empty default here; the game's interface leaves this abstract, so each holder must
     * implement it.
     */
    default void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }
}
