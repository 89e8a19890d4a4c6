// Stand-in for the Paper API (not the real one).
package org.bukkit.plugin;

public interface Plugin {
    String getName();
    boolean isEnabled();
}
