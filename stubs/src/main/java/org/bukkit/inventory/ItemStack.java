// Stand-in for the Paper API (not the real one): a stack of one material with an optional meta; copies,
// equality and byte serialisation work as on a server.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    private ItemMeta emptyMeta() { return Bukkit.getItemFactory().getItemMeta(type); }
    public boolean hasItemMeta() { return meta != null && !meta.equals(emptyMeta()); }
    public ItemMeta getItemMeta() { return meta == null ? emptyMeta() : meta.clone(); }
    public boolean setItemMeta(ItemMeta value) { meta = value == null ? null : value.clone(); return true; }

    /** Same material and meta, whatever the amounts. */
    public boolean isSimilar(ItemStack other) { return other != null && type == other.type && getItemMeta().equals(other.getItemMeta()); }
    @Override public boolean equals(Object other) { return other instanceof ItemStack stack && amount == stack.amount && isSimilar(stack); }
    @Override public int hashCode() { return Objects.hash(type, amount, getItemMeta()); }
    @Override public ItemStack clone() { ItemStack copy = new ItemStack(type, amount); copy.setItemMeta(meta); return copy; }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}"; }

    /**
     * Only the material, amount, name, lore, model data, flags and persistent data read as strings
     * are written, in a format of this stub's own; Paper writes the whole item as compressed NBT
     * with a data version, so bytes from one cannot be read by the other.
     */
    public byte[] serializeAsBytes() {
        ItemMeta m = getItemMeta();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeBoolean(m.hasDisplayName());
            if (m.hasDisplayName()) out.writeUTF(m.getDisplayName());
            List<String> lore = m.hasLore() ? m.getLore() : List.of();
            out.writeInt(lore.size());
            for (String line : lore) out.writeUTF(line);
            out.writeInt(m.hasCustomModelData() ? m.getCustomModelData() : -1);
            out.writeInt(m.getItemFlags().size());
            for (ItemFlag flag : m.getItemFlags()) out.writeUTF(flag.name());
            PersistentDataContainer data = m.getPersistentDataContainer();
            out.writeInt(data.getKeys().size());
            for (NamespacedKey key : data.getKeys()) { out.writeUTF(key.toString()); out.writeUTF(data.get(key, PersistentDataType.STRING)); }
        } catch (IOException exception) { throw new UncheckedIOException(exception); }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            ItemStack stack = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            ItemMeta m = stack.getItemMeta();
            if (in.readBoolean()) m.setDisplayName(in.readUTF());
            List<String> lore = new ArrayList<>();
            for (int i = in.readInt(); i > 0; i--) lore.add(in.readUTF());
            if (!lore.isEmpty()) m.setLore(lore);
            int model = in.readInt();
            if (model >= 0) m.setCustomModelData(model);
            for (int i = in.readInt(); i > 0; i--) m.addItemFlags(ItemFlag.valueOf(in.readUTF()));
            for (int i = in.readInt(); i > 0; i--) m.getPersistentDataContainer().set(NamespacedKey.fromString(in.readUTF()), PersistentDataType.STRING, in.readUTF());
            stack.setItemMeta(m);
            return stack;
        } catch (IOException exception) { throw new IllegalArgumentException("Not a serialised item", exception); }
    }
}
