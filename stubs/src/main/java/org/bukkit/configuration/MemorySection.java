// Stand-in for the Paper API (not the real one): nested sections in insertion order, with an optional defaults
// section that answers paths this one lacks.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    protected MemorySection defaults;

    @Override public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection section) section.getKeys(true).forEach(sub -> keys.add(key + "." + sub));
        });
        return keys;
    }

    private Object own(String path) {
        Object current = this;
        for (String part : path.split("\\.")) {
            if (!(current instanceof MemorySection section)) return null;
            current = section.map.get(part);
        }
        return current;
    }

    @Override public Object get(String path) {
        Object value = own(path);
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    @Override public boolean contains(String path) { return get(path) != null; }

    @Override public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof MemorySection)) {
                if (value == null) return;
                section.map.put(parts[i], new MemorySection());
            }
            section = (MemorySection) section.map.get(parts[i]);
        }
        String last = parts[parts.length - 1];
        if (value == null) section.map.remove(last);
        else if (value instanceof Map<?, ?> values) {
            MemorySection child = new MemorySection();
            values.forEach((key, inner) -> child.set(String.valueOf(key), inner));
            section.map.put(last, child);
        } else section.map.put(last, value);
    }

    @Override public String getString(String path) { return getString(path, null); }
    @Override public String getString(String path, String def) { Object value = get(path); return value == null || value instanceof MemorySection ? def : value.toString(); }
    @Override public int getInt(String path) { return getInt(path, 0); }
    @Override public int getInt(String path, int def) { return get(path) instanceof Number number ? number.intValue() : def; }
    @Override public long getLong(String path) { return getLong(path, 0L); }
    @Override public long getLong(String path, long def) { return get(path) instanceof Number number ? number.longValue() : def; }
    @Override public double getDouble(String path) { return getDouble(path, 0D); }
    @Override public double getDouble(String path, double def) { return get(path) instanceof Number number ? number.doubleValue() : def; }
    @Override public boolean getBoolean(String path) { return getBoolean(path, false); }
    @Override public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean value ? value : def; }

    @Override public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        // Every non-null element is added through toString here, whereas Bukkit's list keeps only
        // strings and primitive wrappers and skips other elements.
        if (get(path) instanceof List<?> values) for (Object value : values) if (value != null) list.add(value.toString());
        return list;
    }

    @Override public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof MemorySection section ? section : null; }

    /** The tree as plain nested maps and values, for writing. */
    protected Map<String, Object> values() {
        Map<String, Object> values = new LinkedHashMap<>();
        map.forEach((key, value) -> values.put(key, value instanceof MemorySection section ? section.values() : value));
        return values;
    }
}
