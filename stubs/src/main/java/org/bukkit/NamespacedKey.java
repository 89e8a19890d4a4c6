// Stand-in for the Paper API (not the real one): a namespaced key such as simplebank:atm_definition.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) { this.namespace = namespace; this.key = key; }
    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT)); }
    /**
     * Bukkit reads text without a colon as minecraft:text; here substring(0, -1) throws instead.
     */
    public static NamespacedKey fromString(String text) { int colon = text.indexOf(':'); return new NamespacedKey(text.substring(0, colon), text.substring(colon + 1)); }
    @Override public boolean equals(Object other) { return other instanceof NamespacedKey k && namespace.equals(k.namespace) && key.equals(k.key); }
    @Override public int hashCode() { return toString().hashCode(); }
    @Override public String toString() { return namespace + ":" + key; }
}
