/*
 * Builds, checks and clears the four-block ATM: a two-block body stacked at the base, a button in
 * front of the bottom block and a wall sign in front of the top block. getParts defines these four
 * positions and is shared by canPlace and remove, and place writes the same positions. Every block
 * change passes applyPhysics false, so neighbouring blocks do not react while the structure is
 * built or cleared.
 */
package com.cydetec.simplebank.atm;

import com.cydetec.simplebank.SimpleBankPlugin;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.FaceAttachable;

public final class AtmStructureService {
    private final SimpleBankPlugin plugin;

    public AtmStructureService(SimpleBankPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean canPlace(Location bottom, BlockFace front) {
        for (Block block : getParts(bottom, front)) {
            // All four positions must be empty; a single occupied block refuses placement.
            if (!block.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public void place(AtmInstance instance, AtmDefinition definition) {
        Location bottom = instance.getBaseLocation();
        BlockFace front = instance.getFrontFace();
        Block bottomBlock = bottom.getBlock();
        Block topBlock = bottom.clone().add(0, 1, 0).getBlock();
        Block buttonBlock = bottomBlock.getRelative(front);
        Block signBlock = topBlock.getRelative(front);

        // The body is set before the button and sign, so both have a block behind them; physics is
        // off, so their support is not checked while the blocks are written.
        bottomBlock.setType(material(definition.getBodyBottomMaterial(), Material.BLACK_CONCRETE), false);
        topBlock.setType(material(definition.getBodyTopMaterial(), Material.IRON_BLOCK), false);
        buttonBlock.setType(material(definition.getButtonMaterial(), Material.STONE_BUTTON), false);
        orientWallAttached(buttonBlock, front);

        // Wall sign in front of the top block labels the machine.
        signBlock.setType(Material.OAK_WALL_SIGN, false);
        orientDirectional(signBlock, front);
        // The sign lines are written through the block state, and update(true, false) forces the
        // state onto the block without physics.
        if (signBlock.getState() instanceof Sign sign) {
            sign.setLine(0, color("&2[ ATM ]"));
            sign.setLine(1, color("&aSimpleBank"));
            sign.setLine(2, color("&7Right-click"));
            sign.setLine(3, color("&8to use"));
            sign.update(true, false);
        }
    }

    public void remove(AtmInstance instance) {
        for (Block block : getParts(instance.getBaseLocation(), instance.getFrontFace())) {
            // All four positions become air whatever they currently hold.
            block.setType(Material.AIR, false);
        }
    }

    public Block[] getParts(Location bottom, BlockFace front) {
        Block bottomBlock = bottom.getBlock();
        Block topBlock = bottom.clone().add(0, 1, 0).getBlock();
        return new Block[]{
                bottomBlock,
                topBlock,
                bottomBlock.getRelative(front),
                topBlock.getRelative(front)
        };
    }

    private void orientDirectional(Block block, BlockFace face) {
        // Facing is only set when the block data supports that face; otherwise the block keeps its
        // default direction.
        if (block.getBlockData() instanceof Directional directional && directional.getFaces().contains(face)) {
            directional.setFacing(face);
            block.setBlockData(directional, false);
        }
    }

    private void orientWallAttached(Block block, BlockFace face) {
        BlockData data = block.getBlockData();
        // The button is attached to a wall and faces the front, so it sits on the body's front
        // face. The data is changed in place and written back once.
        if (data instanceof FaceAttachable attachable) {
            attachable.setAttachedFace(FaceAttachable.AttachedFace.WALL);
        }
        if (data instanceof Directional directional && directional.getFaces().contains(face)) {
            directional.setFacing(face);
        }
        block.setBlockData(data, false);
    }

    private Material material(String name, Material fallback) {
        // Names that are unknown or are not blocks fall back to the given default, mirroring the
        // check applied when definitions load.
        Material material = Material.matchMaterial(name == null ? "" : name);
        return material != null && material.isBlock() ? material : fallback;
    }

    private String color(String message) {
        return ChatColor.translateAlternateColorCodes('&', message);
    }
}
