// Stand-in for the Paper API (not the real one): one block of a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();
    void setType(Material type);
    void setType(Material type, boolean applyPhysics);
    Block getRelative(BlockFace face);
    Location getLocation();
    World getWorld();
    boolean isEmpty();
    BlockState getState();
    BlockData getBlockData();
    void setBlockData(BlockData data, boolean applyPhysics);
}
