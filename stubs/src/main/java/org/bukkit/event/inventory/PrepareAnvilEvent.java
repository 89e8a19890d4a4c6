// Stand-in for the Paper API (not the real one): fired when an anvil's input or text changes; the result goes to
// the output slot.
package org.bukkit.event.inventory;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;

public class PrepareAnvilEvent extends InventoryEvent {
    private ItemStack result;
    public PrepareAnvilEvent(AnvilView view, ItemStack result) { super(view); this.result = result; }
    @Override public AnvilView getView() { return (AnvilView) view; }
    public ItemStack getResult() { return result; }
    public void setResult(ItemStack result) { this.result = result; }
}
