// Stand-in for the Paper API (not the real one): a player's open screen; raw slots count the top inventory first.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();
    HumanEntity getPlayer();
    String getTitle();
}
