// Stand-in for the Paper API (not the real one).
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public abstract class BlockPistonEvent extends BlockEvent {
    private final List<Block> blocks;
    /**
     * The direction is dropped, unlike Bukkit, where getDirection() returns it.
     */
    protected BlockPistonEvent(Block piston, List<Block> blocks, BlockFace direction) { super(piston); this.blocks = blocks; }
    /** The blocks the piston moves. */
    public List<Block> getBlocks() { return blocks; }
}
