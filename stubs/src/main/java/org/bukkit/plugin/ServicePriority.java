// Stand-in for the Paper API (not the real one).
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
