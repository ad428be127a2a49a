// Stand-in for the game's net.minecraft.world.level.saveddata.SavedData: data kept with a world, with a flag
// saying it changed since the last save.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
    private boolean dirty;

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
