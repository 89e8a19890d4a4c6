// Stand-in for the server's inventories and open views (not the real ones): slots of live stacks, a main hand at
// slot 0 of a player's inventory, and views whose raw slots count the top inventory first.
package standin;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.view.AnvilView;

/**
 * Slots hold the very stacks passed in, with no armor or off-hand slots, and the main hand is
 * fixed at slot 0. A server's player inventory also has those slots, copies stacks into its slots
 * and has its main hand follow the selected hotbar slot.
 */
class StandInInventory implements PlayerInventory {
    static class View implements InventoryView {
        final Inventory top;
        final StandInPlayer player;
        final String title;
        View(StandInPlayer player, Inventory top, String title) { this.player = player; this.top = top; this.title = title; }
        @Override public Inventory getTopInventory() { return top; }
        @Override public HumanEntity getPlayer() { return player; }
        @Override public String getTitle() { return title; }
    }

    /** The anvil: input at 0, output at 2, and the text typed into its field. */
    static final class Anvil extends View implements AnvilView {
        String renameText = "";
        Anvil(StandInPlayer player, String title) { super(player, new StandInInventory(null, 3, title), title); }
        @Override public String getRenameText() { return renameText; }
        /** The stand-in charges no levels, so the cost is not kept. */
        @Override public void setRepairCost(int cost) {}
    }

    private final InventoryHolder holder;
    private final ItemStack[] items;
    final String title;

    StandInInventory(InventoryHolder holder, int size, String title) { this.holder = holder; this.items = new ItemStack[size]; this.title = title; }

    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int slot) { return items[slot]; }
    @Override public void setItem(int slot, ItemStack item) { items[slot] = item == null || item.getType().isAir() || item.getAmount() < 1 ? null : item; }
    @Override public ItemStack[] getContents() { return items.clone(); }
    @Override public void clear() { java.util.Arrays.fill(items, null); }
    @Override public InventoryHolder getHolder() { return holder; }

    @Override public int firstEmpty() {
        for (int i = 0; i < items.length; i++) if (items[i] == null) return i;
        return -1;
    }

    @Override public HashMap<Integer, ItemStack> addItem(ItemStack... added) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < added.length; index++) {
            ItemStack stack = added[index];
            int left = stack.getAmount();
            for (int i = 0; i < items.length && left > 0; i++) {
                if (items[i] == null || !items[i].isSimilar(stack)) continue;
                int moved = Math.min(left, stack.getMaxStackSize() - items[i].getAmount());
                if (moved > 0) { items[i].setAmount(items[i].getAmount() + moved); left -= moved; }
            }
            for (int slot = firstEmpty(); slot >= 0 && left > 0; slot = firstEmpty()) {
                ItemStack part = stack.clone();
                part.setAmount(Math.min(left, stack.getMaxStackSize()));
                items[slot] = part;
                left -= part.getAmount();
            }
            if (left > 0) { ItemStack rest = stack.clone(); rest.setAmount(left); leftovers.put(index, rest); }
        }
        return leftovers;
    }

    @Override public ItemStack getItemInMainHand() { return items[0] == null ? new ItemStack(Material.AIR, 0) : items[0]; }
    @Override public void setItemInMainHand(ItemStack item) { setItem(0, item); }
}
