// Stand-in for the Paper API (not the real one): the materials SimpleBank names and a few ordinary ones, with
// each one's item and block flags and stack size.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(true, true, 64),
    // blocks that are items too
    STONE(true, true, 64), DIRT(true, true, 64), GRASS_BLOCK(true, true, 64), COBBLESTONE(true, true, 64), OAK_PLANKS(true, true, 64),
    BLACK_CONCRETE(true, true, 64), IRON_BLOCK(true, true, 64), GOLD_BLOCK(true, true, 64), STONE_BUTTON(true, true, 64),
    OAK_BUTTON(true, true, 64), CHEST(true, true, 64), ENDER_CHEST(true, true, 64), BARREL(true, true, 64), HOPPER(true, true, 64),
    BARRIER(true, true, 64), GRAY_STAINED_GLASS_PANE(true, true, 64), PLAYER_HEAD(true, true, 64), OAK_SIGN(true, true, 16), TNT(true, true, 64),
    // blocks without an item
    OAK_WALL_SIGN(false, true, 64), WATER(false, true, 64),
    // items only
    IRON_INGOT(true, false, 64), GOLD_INGOT(true, false, 64), GOLD_NUGGET(true, false, 64), DIAMOND(true, false, 64), EMERALD(true, false, 64),
    PAPER(true, false, 64), BOOK(true, false, 64), WRITABLE_BOOK(true, false, 1), CLOCK(true, false, 64), ARROW(true, false, 64),
    LIME_DYE(true, false, 64), RED_DYE(true, false, 64), AMETHYST_SHARD(true, false, 64), ENDER_PEARL(true, false, 16),
    DIAMOND_SWORD(true, false, 1), BREAD(true, false, 64);

    private final boolean item;
    private final boolean block;
    private final int maxStackSize;

    Material(boolean item, boolean block, int maxStackSize) { this.item = item; this.block = block; this.maxStackSize = maxStackSize; }

    public boolean isItem() { return item; }
    public boolean isBlock() { return block; }
    public boolean isAir() { return this == AIR; }
    public int getMaxStackSize() { return maxStackSize; }

    /** The name in any case, with or without the minecraft: namespace; null when there is no such material. */
    public static Material matchMaterial(String name) {
        String plain = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_');
        for (Material material : values()) if (material.name().equals(plain)) return material;
        return null;
    }
}
