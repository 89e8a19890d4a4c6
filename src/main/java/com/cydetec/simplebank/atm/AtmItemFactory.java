/*
 * Builds the item that stands for an ATM definition and recognises such items later. create stamps
 * the definition id into the item's persistent data under the plugin's atm_definition key.
 * getDefinitionId and isAtmItem rely on that tag alone, so renaming an item or changing its
 * material does not affect recognition.
 */
package com.cydetec.simplebank.atm;

import com.cydetec.simplebank.SimpleBankPlugin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class AtmItemFactory {
    private final NamespacedKey atmDefinitionKey;

    public AtmItemFactory(SimpleBankPlugin plugin) { this.atmDefinitionKey = new NamespacedKey(plugin, "atm_definition"); }

    public ItemStack create(AtmDefinition definition, int amount) {
        Material material = Material.matchMaterial(definition.getItemMaterial());
        // An unknown material, one that cannot be an item, or air falls back to IRON_INGOT.
        if (material == null || !material.isItem() || material == Material.AIR) material = Material.IRON_INGOT;
        // Amounts of 0 or below become a single item.
        ItemStack item = new ItemStack(material, Math.max(1, amount));
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(color(definition.getDisplayName()));
        List<String> lore = new ArrayList<>();
        for (String line : definition.getItemLore()) lore.add(color(line));
        meta.setLore(lore);
        // Model data is only set when positive, since the definition clamps negatives to 0.
        if (definition.getCustomModelData() > 0) meta.setCustomModelData(definition.getCustomModelData());
        meta.getPersistentDataContainer().set(atmDefinitionKey, PersistentDataType.STRING, definition.getId());
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    public String getDefinitionId(ItemStack item) {
        // Null, air and items without meta return null before any meta is read.
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(atmDefinitionKey, PersistentDataType.STRING);
    }

    public boolean isAtmItem(ItemStack item) { return getDefinitionId(item) != null; }
    /**
     * Ampersand colour codes are translated, and a null value becomes an empty string.
     */
    private String color(String value) { return ChatColor.translateAlternateColorCodes('&', value == null ? "" : value); }
}
