// Stand-in for the game's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate: blocks at
// positions relative to a corner, placed into a level turned and mirrored as the settings say.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructureTemplate {
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    private Vec3i size = new Vec3i(0, 0, 0);

    /** Adds a block at a position relative to the template's corner; the size grows to hold it. */
    public void addBlock(BlockPos local, BlockState state) {
        blocks.put(local.immutable(), state);
        size = new Vec3i(Math.max(size.getX(), local.getX() + 1), Math.max(size.getY(), local.getY() + 1),
                Math.max(size.getZ(), local.getZ() + 1));
    }

    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) {
        return transform(pos, settings.getMirror(), settings.getRotation(), settings.getRotationPivot());
    }

    /** Mirrors a template position, then turns it about the pivot. */
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        boolean mirrored = true;
        switch (mirror) {
            case LEFT_RIGHT -> z = -z;
            case FRONT_BACK -> x = -x;
            default -> mirrored = false;
        }
        int px = pivot.getX();
        int pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            case NONE -> mirrored ? new BlockPos(x, y, z) : pos;
        };
    }

    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos origin) {
        BlockPos a = calculateRelativePosition(settings, BlockPos.ZERO).offset(origin);
        BlockPos b = calculateRelativePosition(settings,
                new BlockPos(Math.max(0, size.getX() - 1), Math.max(0, size.getY() - 1), Math.max(0, size.getZ() - 1)))
                .offset(origin);
        return new BoundingBox(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ());
    }

    /** Places every block (inside the settings' box, when one is set) after the processors; false when empty. */
    public boolean placeInWorld(Level level, BlockPos origin, BlockPos pivot, StructurePlaceSettings settings,
                                RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos at = calculateRelativePosition(settings, e.getKey()).offset(origin);
            if (settings.getBoundingBox() != null && !settings.getBoundingBox().isInside(at)) continue;
            // Turned and mirrored before the processors run, so they see the placed state; the
            // game's class runs its processors first and turns the result afterwards.
            BlockState state = e.getValue().mirror(settings.getMirror()).rotate(settings.getRotation());
            for (StructureProcessor processor : settings.getProcessors()) {
                if (state == null) break;
                state = processor.processBlock(at, state, settings);
            }
            // Only the block is set: no entities or block entity data are placed, unlike the
            // game's placement.
            if (state != null) level.setBlock(at, state, flags);
        }
        return true;
    }
}
