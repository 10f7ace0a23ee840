// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Path: a list of block nodes towards a target.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

public class Path {
    private final List<BlockPos> nodes;
    private final BlockPos target;
    private final boolean reached;

    public Path(List<BlockPos> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    public boolean m_77403_() {
        return reached;
    }

    @Override
    public String toString() {
        return "Path{target=" + target + ", nodes=" + nodes.size() + ", reached=" + reached + "}";
    }
}
