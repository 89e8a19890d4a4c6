// Stand-in for the Paper API (not the real one).
package org.bukkit.inventory.view.builder;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public interface InventoryViewBuilder<V extends InventoryView> {
    InventoryViewBuilder<V> title(Component title);
    V build(HumanEntity player);
}
