// Stand-in for the game's net.minecraft.world.level.pathfinder.Path: the nodes to walk, how far along the walker
// is, and whether the path reaches its target.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.reached = reached;
    }

    public boolean canReach() {
        return reached;
    }

    public BlockPos getTarget() {
        return target;
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public Node getNode(int index) {
        return nodes.get(index);
    }

    public int getNextNodeIndex() {
        return nextNodeIndex;
    }

    public Node getNextNode() {
        return nodes.get(nextNodeIndex);
    }

    public void advance() {
        nextNodeIndex++;
    }

    public boolean isDone() {
        return nextNodeIndex >= nodes.size();
    }
}
