// Stand-in for the Paper API (not the real one).
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack item);
    ItemStack[] getContents();
    void clear();
    /** Fills similar stacks, then empty slots; what did not fit comes back by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    int firstEmpty();
    InventoryHolder getHolder();
}
