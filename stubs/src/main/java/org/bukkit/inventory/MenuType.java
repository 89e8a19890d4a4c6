// Stand-in for the Paper API (not the real one): menu types whose builders make views; only the anvil is here.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.inventory.view.builder.InventoryViewBuilder;
import org.bukkit.inventory.view.builder.LocationInventoryViewBuilder;

public interface MenuType {
    Typed<AnvilView, LocationInventoryViewBuilder<AnvilView>> ANVIL = () -> new LocationInventoryViewBuilder<>() {
        private Component title = Component.text("Repair & Name");
        @Override public LocationInventoryViewBuilder<AnvilView> title(Component value) { title = value; return this; }
        // Ignored here; Paper uses this flag to close the view when the player can no longer reach
        // it.
        @Override public LocationInventoryViewBuilder<AnvilView> checkReachable(boolean check) { return this; }
        @Override public AnvilView build(HumanEntity player) { return (AnvilView) Bukkit.getServer().createView(MenuType.ANVIL, player, title); }
    };

    interface Typed<V extends InventoryView, B extends InventoryViewBuilder<V>> extends MenuType {
        B builder();
    }
}
