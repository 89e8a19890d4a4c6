// Stand-in for the Paper API (not the real one): a copy of a block's state, written back by update.
package org.bukkit.block;

public interface BlockState {
    Block getBlock();
    boolean update(boolean force, boolean applyPhysics);
}
