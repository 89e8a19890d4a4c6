// Stand-in for the server's item meta (not the real one): name, lore, model data, flags and persistent data,
// compared by value.
package standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Persistent data is stored exactly as given: set ignores the type, and get gives null when the
 * stored value's class differs. A server converts each value through its type and rejects a
 * mismatch.
 */
final class StandInItemMeta implements ItemMeta {
    private static final class Data implements PersistentDataContainer {
        final Map<NamespacedKey, Object> values = new LinkedHashMap<>();
        /**
         * A null value is kept under the key here, where a server refuses a null value.
         */
        @Override public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }
        @Override public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) { Object value = values.get(key); return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null; }
        @Override public void remove(NamespacedKey key) { values.remove(key); }
        @Override public Set<NamespacedKey> getKeys() { return new LinkedHashSet<>(values.keySet()); }
    }

    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private final Data data = new Data();

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { displayName = name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> value) { lore = value == null || value.isEmpty() ? null : new ArrayList<>(value); }
    @Override public boolean hasCustomModelData() { return customModelData != null; }
    @Override public int getCustomModelData() { return customModelData == null ? 0 : customModelData; }
    @Override public void setCustomModelData(Integer value) { customModelData = value; }
    @Override public void addItemFlags(ItemFlag... added) { flags.addAll(List.of(added)); }
    @Override public Set<ItemFlag> getItemFlags() { return EnumSet.copyOf(flags); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override public StandInItemMeta clone() {
        StandInItemMeta copy = new StandInItemMeta();
        copy.displayName = displayName; copy.setLore(lore); copy.customModelData = customModelData;
        copy.flags.addAll(flags); copy.data.values.putAll(data.values);
        return copy;
    }

    @Override public boolean equals(Object other) {
        return other instanceof StandInItemMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && Objects.equals(customModelData, m.customModelData) && flags.equals(m.flags) && data.values.equals(m.data.values);
    }
    @Override public int hashCode() { return Objects.hash(displayName, lore, customModelData, flags, data.values); }
    @Override public String toString() { return "meta{name=" + displayName + ", lore=" + lore + ", model=" + customModelData + ", flags=" + flags + ", data=" + data.values + "}"; }
}
