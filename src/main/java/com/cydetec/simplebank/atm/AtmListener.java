/*
 * Handles player and world events for cash machines built from placed blocks. Right-clicking with
 * an ATM item places a new structure through the structure service and registers it with the
 * instance manager; right-clicking a registered block opens the bank GUI when its definition
 * allows it. Breaking a registered block is always cancelled, and when permitted the structure and
 * instance are removed and the item is handed back. The explosion and piston handlers keep
 * registered blocks from being destroyed or moved, each behind a config flag that is read from
 * plugin.getConfig() on every event.
 */
package com.cydetec.simplebank.atm;

import com.cydetec.simplebank.SimpleBankPlugin;
import com.cydetec.simplebank.gui.BankGuiManager;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class AtmListener implements Listener {
    private final SimpleBankPlugin plugin;
    private final AtmManager atmManager;
    private final AtmInstanceManager instanceManager;
    private final AtmItemFactory itemFactory;
    private final AtmStructureService structureService;
    private final BankGuiManager bankGuiManager;

    public AtmListener(SimpleBankPlugin plugin, AtmManager atmManager, AtmInstanceManager instanceManager,
                       AtmItemFactory itemFactory, AtmStructureService structureService, BankGuiManager bankGuiManager) {
        this.plugin = plugin;
        this.atmManager = atmManager;
        this.instanceManager = instanceManager;
        this.itemFactory = itemFactory;
        this.structureService = structureService;
        this.bankGuiManager = bankGuiManager;
    }

    /**
     * Only main-hand right-clicks on a block are handled, so the event fired for the off hand does
     * not run this logic a second time. An ATM item in hand takes precedence over the clicked
     * block, so clicking an existing ATM while holding an ATM item tries to place a new one
     * instead of opening the bank.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Player player = event.getPlayer();
        Block clickedBlock = event.getClickedBlock();
        if (clickedBlock == null) {
            return;
        }

        ItemStack inHand = player.getInventory().getItemInMainHand();
        String itemAtmId = itemFactory.getDefinitionId(inHand);
        if (itemAtmId != null) {
            // Cancelled before any placement check, so the item's normal use is blocked even when
            // placement is refused.
            event.setCancelled(true);
            placeFromItem(event, player, inHand, itemAtmId);
            return;
        }

        AtmInstance instance = instanceManager.findByBlock(clickedBlock.getLocation());
        if (instance == null) {
            return;
        }

        // If no loaded definition matches the instance, the event is left uncancelled and the
        // click behaves like a normal block click.
        AtmDefinition definition = atmManager.getAtm(instance.getDefinitionId());
        if (definition == null) {
            return;
        }

        // Cancelling stops the ordinary effect of clicking the ATM's blocks, such as pressing its
        // button, whether or not the bank opens.
        event.setCancelled(true);

        String requiredPermission = definition.getPermission();
        // A null or blank permission means anyone may use the machine.
        if (requiredPermission != null && !requiredPermission.isBlank() && !player.hasPermission(requiredPermission)) {
            player.sendMessage(color("&cYou do not have permission to use this cash machine."));
            return;
        }

        // Only the RIGHT_CLICK / OPEN_BANK pair does anything; any other configured values still
        // consume the click but do nothing.
        if (definition.getInteractionType().equalsIgnoreCase("RIGHT_CLICK")
                && definition.getInteractionAction().equalsIgnoreCase("OPEN_BANK")) {
            playDefinitionSound(player, definition);
            bankGuiManager.openMain(player);
        }
    }

    /**
     * Checks run in order (place permission, loaded definition, top face, world, owner limit, free
     * space), and the first one that fails sends a message and returns without placing anything or
     * taking the item.
     */
    private void placeFromItem(PlayerInteractEvent event, Player player, ItemStack stack, String definitionId) {
        if (!player.hasPermission("simplebank.atm.place")) {
            player.sendMessage(color("&cYou do not have permission to place cash machines."));
            return;
        }

        AtmDefinition definition = atmManager.getAtm(definitionId);
        if (definition == null) {
            player.sendMessage(color("&cThis ATM item references an ATM definition that is not loaded."));
            return;
        }
        if (event.getBlockFace() != BlockFace.UP) {
            player.sendMessage(color("&ePlace the cash machine on top of a solid block."));
            return;
        }
        if (!isWorldAllowed(event.getClickedBlock().getWorld())) {
            player.sendMessage(color("&cCash machines cannot be placed in this world."));
            return;
        }

        // A limit of 0 or less turns the cap off, and admins skip it. With the default 5, a player
        // who already owns 5 is refused.
        int maxPerPlayer = plugin.getConfig().getInt("atm.max-per-player", 5);
        if (maxPerPlayer > 0 && !player.hasPermission("simplebank.admin")
                && instanceManager.countOwned(player.getUniqueId()) >= maxPerPlayer) {
            player.sendMessage(color("&cYou have reached your ATM placement limit of &f" + maxPerPlayer + "&c."));
            return;
        }

        // The body starts on the block above the clicked one. The front is the opposite of the
        // player's cardinal facing, so the button and sign face the player; a player facing NORTH
        // gets a front of SOUTH.
        Location bottom = event.getClickedBlock().getRelative(BlockFace.UP).getLocation();
        BlockFace front = cardinalFacing(player.getFacing()).getOppositeFace();
        if (!structureService.canPlace(bottom, front)) {
            player.sendMessage(color("&cThere is not enough clear space for the ATM. It needs a 2-block-high body and clear space in front."));
            return;
        }

        // The preview instance with a random UUID is only used to draw the blocks; the id shown to
        // the player comes from the instance returned by create. Blocks are drawn before the
        // instance is registered.
        AtmInstance preview = new AtmInstance(UUID.randomUUID(), definition.getId(), player.getUniqueId(), bottom, front, false);
        structureService.place(preview, definition);
        AtmInstance instance = instanceManager.create(definition.getId(), player.getUniqueId(), bottom, front, false);

        // The item is used up unless the player is in creative and atm.creative-keeps-item is
        // true, which is the default.
        if (player.getGameMode() != GameMode.CREATIVE || !plugin.getConfig().getBoolean("atm.creative-keeps-item", true)) {
            consumeOne(stack, player);
        }

        // strip removes colour codes from the display name so it sits inside this message's own
        // colours.
        player.sendMessage(color("&aPlaced &f" + strip(definition.getDisplayName()) + "&a. Instance: &7" + shortId(instance.getInstanceId())));
        playDefinitionSound(player, definition);
    }

    /**
     * Every break of a registered block is cancelled, so the ATM's blocks never drop as normal
     * blocks and removal goes only through the structure service. Admins bypass every check.
     * Non-admins are refused if the ATM is locked (owners included), if they are not the owner, or
     * if they lack the break permission.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onAtmBreak(BlockBreakEvent event) {
        AtmInstance instance = instanceManager.findByBlock(event.getBlock().getLocation());
        if (instance == null) {
            return;
        }

        event.setCancelled(true);
        Player player = event.getPlayer();
        boolean admin = player.hasPermission("simplebank.admin");
        // An instance with no owner can only be picked up by an admin.
        boolean owner = instance.getOwnerUuid() != null && instance.getOwnerUuid().equals(player.getUniqueId());

        if (instance.isLocked() && !admin) {
            player.sendMessage(color("&cThis ATM is locked in place by an administrator."));
            return;
        }
        if (!admin && !owner) {
            player.sendMessage(color("&cYou can only pick up ATMs that you own."));
            return;
        }
        if (!admin && !player.hasPermission("simplebank.atm.break")) {
            player.sendMessage(color("&cYou do not have permission to pick up ATMs."));
            return;
        }

        // The definition is looked up before removal; if it is no longer loaded, the structure and
        // instance are still removed but no item is returned.
        AtmDefinition definition = atmManager.getAtm(instance.getDefinitionId());
        structureService.remove(instance);
        instanceManager.remove(instance.getInstanceId());

        if (definition != null) {
            ItemStack item = itemFactory.create(definition, 1);
            // addItem returns the stacks that did not fit, and each of them is dropped at the
            // player's feet.
            for (ItemStack leftover : player.getInventory().addItem(item).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), leftover);
            }
        }
        player.sendMessage(color("&aATM picked up."));
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBlockExplode(BlockExplodeEvent event) {
        if (!plugin.getConfig().getBoolean("atm.protect-from-explosions", true)) {
            return;
        }
        // Registered blocks are removed from the blast list, so they survive while other blocks in
        // the explosion are still destroyed.
        event.blockList().removeIf(block -> instanceManager.findByBlock(block.getLocation()) != null);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityExplode(EntityExplodeEvent event) {
        if (!plugin.getConfig().getBoolean("atm.protect-from-explosions", true)) {
            return;
        }
        event.blockList().removeIf(block -> instanceManager.findByBlock(block.getLocation()) != null);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        if (!plugin.getConfig().getBoolean("atm.protect-from-pistons", true)) {
            return;
        }
        // If any pushed block belongs to an ATM, the whole piston move is cancelled rather than
        // just skipping that block.
        for (Block block : event.getBlocks()) {
            if (instanceManager.findByBlock(block.getLocation()) != null) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        if (!plugin.getConfig().getBoolean("atm.protect-from-pistons", true)) {
            return;
        }
        // Same rule as extension, applied to the blocks a retracting piston would pull.
        for (Block block : event.getBlocks()) {
            if (instanceManager.findByBlock(block.getLocation()) != null) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * World names are compared without regard to case. The blocked list is checked first, so a
     * world on both lists is refused. An empty allowed list permits every world that is not
     * blocked.
     */
    private boolean isWorldAllowed(World world) {
        for (String blocked : plugin.getConfig().getStringList("atm.blocked-worlds")) {
            if (world.getName().equalsIgnoreCase(blocked)) {
                return false;
            }
        }
        List<String> allowed = plugin.getConfig().getStringList("atm.allowed-worlds");
        if (allowed.isEmpty()) {
            return true;
        }
        for (String allowedWorld : allowed) {
            if (world.getName().equalsIgnoreCase(allowedWorld)) {
                return true;
            }
        }
        return false;
    }

    /**
     * stack is the main-hand stack from the event; a count of 1 clears the slot, and a larger
     * count drops by one.
     */
    private void consumeOne(ItemStack stack, Player player) {
        if (stack.getAmount() <= 1) {
            player.getInventory().setItemInMainHand(null);
        } else {
            stack.setAmount(stack.getAmount() - 1);
        }
    }

    private void playDefinitionSound(Player player, AtmDefinition definition) {
        if (!definition.isSoundEnabled()) {
            return;
        }
        try {
            // valueOf throws IllegalArgumentException for a name that does not match, and in that
            // case no sound is played.
            Sound sound = Sound.valueOf(definition.getSound().toUpperCase(Locale.ROOT));
            player.playSound(player.getLocation(), sound, definition.getSoundVolume(), definition.getSoundPitch());
        } catch (IllegalArgumentException ignored) {
            // Unknown sound names are ignored.
        }
    }

    /**
     * Diagonal facings collapse to NORTH or SOUTH, and any other non-cardinal value becomes SOUTH;
     * for example NORTH_EAST becomes NORTH, which gives the ATM a front of SOUTH.
     */
    private BlockFace cardinalFacing(BlockFace facing) {
        return switch (facing) {
            case NORTH, SOUTH, EAST, WEST -> facing;
            case NORTH_EAST, NORTH_WEST -> BlockFace.NORTH;
            case SOUTH_EAST, SOUTH_WEST -> BlockFace.SOUTH;
            default -> BlockFace.SOUTH;
        };
    }

    private String color(String message) {
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    private String strip(String message) {
        return ChatColor.stripColor(color(message));
    }

    private String shortId(UUID id) {
        // Keeps the first eight characters, the first hyphen-separated group of the UUID string.
        return id.toString().substring(0, 8);
    }
}
