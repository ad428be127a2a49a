// Stand-in for the game's net.minecraft.world.phys.shapes.VoxelShape: a block's collision shape, here only
// "none", "the full cube" or "part of the cube".
package net.minecraft.world.phys.shapes;

public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(true);
    public static final VoxelShape BLOCK = new VoxelShape(false);
    /**
     * Only identity tells this from BLOCK; the game's VoxelShape has no such constants.
     */
    public static final VoxelShape PARTIAL = new VoxelShape(false);

    private final boolean empty;

    private VoxelShape(boolean empty) {
        this.empty = empty;
    }

    public boolean isEmpty() {
        return empty;
    }
}
