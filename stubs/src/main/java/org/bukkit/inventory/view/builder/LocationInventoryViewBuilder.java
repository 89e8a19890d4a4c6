// Stand-in for the Paper API (not the real one).
package org.bukkit.inventory.view.builder;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.InventoryView;

public interface LocationInventoryViewBuilder<V extends InventoryView> extends InventoryViewBuilder<V> {
    @Override LocationInventoryViewBuilder<V> title(Component title);
    LocationInventoryViewBuilder<V> checkReachable(boolean check);
}
