// Stand-in for the Paper API (not the real one): a position in a world.
package org.bukkit;

import java.util.Objects;

import org.bukkit.block.Block;

public class Location implements Cloneable {
    private final World world;
    private double x, y, z;

    public Location(World world, double x, double y, double z) { this.world = world; this.x = x; this.y = y; this.z = z; }
    public World getWorld() { return world; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Block getBlock() { return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ()); }
    public Location add(double dx, double dy, double dz) { x += dx; y += dy; z += dz; return this; }
    @Override public Location clone() { return new Location(world, x, y, z); }
    @Override public boolean equals(Object other) { return other instanceof Location l && Objects.equals(world, l.world) && x == l.x && y == l.y && z == l.z; }
    @Override public int hashCode() { return Objects.hash(world, x, y, z); }
    /**
     * Bukkit prints Location{world=…,x=…,…}; this stub prints the world name and the coordinates
     * separated by spaces.
     */
    @Override public String toString() { return (world == null ? "null" : world.getName()) + " " + x + " " + y + " " + z; }
}
