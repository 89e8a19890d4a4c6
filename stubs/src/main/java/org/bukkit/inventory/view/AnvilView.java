// Stand-in for the Paper API (not the real one).
package org.bukkit.inventory.view;

import org.bukkit.inventory.InventoryView;

public interface AnvilView extends InventoryView {
    String getRenameText();
    void setRepairCost(int cost);
}
