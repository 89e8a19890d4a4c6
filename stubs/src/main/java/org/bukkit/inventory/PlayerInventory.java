// Stand-in for the Paper API (not the real one).
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    /** The live stack in the hand (AIR when empty): changing its amount changes the inventory. */
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
}
