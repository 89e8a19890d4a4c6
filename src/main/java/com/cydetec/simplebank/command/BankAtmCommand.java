/*
 * Implements the admin-only /bankatm command and its tab completion. onCommand checks the
 * simplebank.admin permission, then sends the first argument to one handler per subcommand. The
 * lock, unlock, info and remove handlers need a player and find the ATM instance from the block
 * that player is looking at, through getTargetInstance. The give handler builds items with the
 * item factory, and the list and instances handlers read the two managers' definitions and placed
 * instances. Every path returns true, so Bukkit never prints the command's registered usage text.
 */
package com.cydetec.simplebank.command;

import com.cydetec.simplebank.SimpleBankPlugin;
import com.cydetec.simplebank.atm.AtmDefinition;
import com.cydetec.simplebank.atm.AtmInstance;
import com.cydetec.simplebank.atm.AtmInstanceManager;
import com.cydetec.simplebank.atm.AtmItemFactory;
import com.cydetec.simplebank.atm.AtmManager;
import com.cydetec.simplebank.atm.AtmStructureService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public final class BankAtmCommand implements CommandExecutor, TabCompleter {
    private final SimpleBankPlugin plugin;
    private final AtmManager atmManager;
    private final AtmInstanceManager instanceManager;
    private final AtmItemFactory itemFactory;
    private final AtmStructureService structureService;

    public BankAtmCommand(SimpleBankPlugin plugin, AtmManager atmManager, AtmInstanceManager instanceManager,
                          AtmItemFactory itemFactory, AtmStructureService structureService) {
        this.plugin = plugin;
        this.atmManager = atmManager;
        this.instanceManager = instanceManager;
        this.itemFactory = itemFactory;
        this.structureService = structureService;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // The permission check runs before the help branch, so senders without permission see only
        // the denial and never the subcommand list.
        if (!sender.hasPermission("simplebank.admin")) {
            sender.sendMessage(color("&cYou do not have permission to use ATM admin commands."));
            return true;
        }
        // No argument or "help" shows the help text, and an unknown subcommand reaches the same
        // text through the default branch.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            help(sender);
            return true;
        }
        // Locale.ROOT keeps lowercasing independent of the server's default locale, so "LIST"
        // always maps to "list".
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "give" -> handleGive(sender, args);
            case "list" -> handleList(sender);
            case "instances" -> handleInstances(sender);
            case "reload" -> handleReload(sender);
            case "lock" -> handleLock(sender, true);
            case "unlock" -> handleLock(sender, false);
            case "info" -> handleInfo(sender);
            case "remove" -> handleRemove(sender);
            default -> {
                help(sender);
                yield true;
            }
        };
    }

    private boolean handleGive(CommandSender sender, String[] args) {
        // Only the ATM id is required; the player and the amount are optional.
        if (args.length < 2) {
            sender.sendMessage(color("&eUsage: /bankatm give <atm-id> [player] [amount]"));
            return true;
        }
        // A null result means no loaded definition matches args[1].
        AtmDefinition atm = atmManager.getAtm(args[1]);
        if (atm == null) {
            sender.sendMessage(color("&cUnknown ATM definition: &f" + args[1]));
            return true;
        }
        Player target;
        if (args.length >= 3) {
            // getPlayerExact matches a full online player name, not a prefix, so offline or
            // partial names are rejected.
            target = Bukkit.getPlayerExact(args[2]);
            if (target == null) {
                sender.sendMessage(color("&cThat player is not online."));
                return true;
            }
        } else if (sender instanceof Player player) {
            target = player;
        } else {
            sender.sendMessage(color("&cConsole usage: /bankatm give <atm-id> <player> [amount]"));
            return true;
        }
        int amount = 1;
        if (args.length >= 4) {
            try {
                // Numbers are clamped rather than rejected, so "0" or "-5" becomes 1 and "100"
                // becomes 64. Only text that does not parse as an int is refused, and that
                // includes values past the int range such as "99999999999".
                amount = Math.max(1, Math.min(64, Integer.parseInt(args[3])));
            } catch (NumberFormatException exception) {
                sender.sendMessage(color("&cAmount must be a number from 1 to 64."));
                return true;
            }
        }
        ItemStack item = itemFactory.create(atm, amount);
        // Drop whatever does not fit into the inventory at the player's feet.
        for (ItemStack leftover : target.getInventory().addItem(item).values()) {
            target.getWorld().dropItemNaturally(target.getLocation(), leftover);
        }
        // strip removes the display name's colour codes so the surrounding message colours stay in
        // effect.
        sender.sendMessage(color("&aGave &f" + amount + "x " + strip(atm.getDisplayName()) + " &ato &f" + target.getName() + "&a."));
        // The target gets a separate message only when someone else gave the item, so a self-give
        // produces one line.
        if (!target.equals(sender)) {
            target.sendMessage(color("&aYou received &f" + amount + "x " + strip(atm.getDisplayName()) + "&a."));
        }
        return true;
    }

    private boolean handleList(CommandSender sender) {
        sender.sendMessage(color("&6&lSimpleBank ATM Definitions"));
        if (atmManager.getAtms().isEmpty()) {
            sender.sendMessage(color("&7No ATM definitions are loaded."));
            return true;
        }
        for (AtmDefinition atm : atmManager.getAtms()) {
            // Counts placed instances per definition by a case-insensitive id match. The full
            // instance collection is scanned once for each definition.
            long placed = instanceManager.getInstances().stream()
                    .filter(instance -> instance.getDefinitionId().equalsIgnoreCase(atm.getId()))
                    .count();
            sender.sendMessage(color("&7- &a" + atm.getId() + " &8| &f" + placed + " placed"));
        }
        return true;
    }

    private boolean handleInstances(CommandSender sender) {
        sender.sendMessage(color("&6&lPlaced SimpleBank ATMs"));
        if (instanceManager.getInstances().isEmpty()) {
            sender.sendMessage(color("&7No ATMs are currently placed."));
            return true;
        }
        for (AtmInstance instance : instanceManager.getInstances()) {
            Location location = instance.getBaseLocation();
            String ownerName;
            // An instance with no owner UUID is listed as ADMIN.
            if (instance.getOwnerUuid() == null) {
                ownerName = "ADMIN";
            } else {
                // getName can be null for a player the server has no name for; the first 8
                // characters of the UUID are shown instead, the same form as shortId.
                ownerName = Optional.ofNullable(Bukkit.getOfflinePlayer(instance.getOwnerUuid()).getName())
                        .orElse(instance.getOwnerUuid().toString().substring(0, 8));
            }
            sender.sendMessage(color("&7- &a" + shortId(instance.getInstanceId())
                    + " &f" + instance.getDefinitionId()
                    + " &8| &7" + ownerName
                    + " &8| &7" + location.getWorld().getName()
                    + " " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ()
                    + (instance.isLocked() ? " &c[LOCKED]" : " &a[UNLOCKED]")));
        }
        return true;
    }

    private boolean handleReload(CommandSender sender) {
        // Both counts are read after both loads, so the message reports the reloaded state.
        atmManager.loadAtms();
        instanceManager.load();
        sender.sendMessage(color("&aReloaded &f" + atmManager.getAtmCount() + " &aATM definition(s) and &f"
                + instanceManager.getInstances().size() + " &aplaced instance(s)."));
        return true;
    }

    /**
     * Shared by lock and unlock; the subcommand picks the flag passed to setLocked.
     */
    private boolean handleLock(CommandSender sender, boolean locked) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(color("&cThis command requires a player looking at an ATM."));
            return true;
        }
        AtmInstance instance = getTargetInstance(player);
        if (instance == null) {
            player.sendMessage(color("&cLook directly at an ATM within 7 blocks."));
            return true;
        }
        instanceManager.setLocked(instance, locked);
        player.sendMessage(color(locked
                ? "&aATM locked in place. Players can still use it, but cannot pick it up."
                : "&aATM unlocked. Its owner can now pick it up."));
        return true;
    }

    private boolean handleInfo(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(color("&cThis command requires a player looking at an ATM."));
            return true;
        }
        AtmInstance instance = getTargetInstance(player);
        if (instance == null) {
            player.sendMessage(color("&cLook directly at an ATM within 7 blocks."));
            return true;
        }
        Location location = instance.getBaseLocation();
        // Unlike the instances listing, info falls back to the full UUID when no name is known.
        String ownerName = instance.getOwnerUuid() == null ? "ADMIN / LEGACY"
                : Optional.ofNullable(Bukkit.getOfflinePlayer(instance.getOwnerUuid()).getName())
                .orElse(instance.getOwnerUuid().toString());
        player.sendMessage(color("&6&lATM INFO"));
        player.sendMessage(color("&7Instance: &f" + instance.getInstanceId()));
        player.sendMessage(color("&7Definition: &f" + instance.getDefinitionId()));
        player.sendMessage(color("&7Owner: &f" + ownerName));
        player.sendMessage(color("&7Locked: &f" + instance.isLocked()));
        player.sendMessage(color("&7Location: &f" + location.getWorld().getName() + " "
                + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ()));
        return true;
    }

    private boolean handleRemove(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(color("&cThis command requires a player looking at an ATM."));
            return true;
        }
        AtmInstance instance = getTargetInstance(player);
        if (instance == null) {
            player.sendMessage(color("&cLook directly at an ATM within 7 blocks."));
            return true;
        }
        // The structure is removed from the world first, then the instance record is deleted by
        // its id; no ATM item is given back.
        structureService.remove(instance);
        instanceManager.remove(instance.getInstanceId());
        player.sendMessage(color("&aATM removed without dropping an item."));
        return true;
    }

    /**
     * getTargetBlockExact(7) returns the first solid block within 7 blocks of the player's view,
     * or null. findByBlock then maps that block's location to the instance it belongs to, if any.
     */
    private AtmInstance getTargetInstance(Player player) {
        Block targetBlock = player.getTargetBlockExact(7);
        return targetBlock == null ? null : instanceManager.findByBlock(targetBlock.getLocation());
    }

    private void help(CommandSender sender) {
        sender.sendMessage(color("&6&lSimpleBank ATM Admin"));
        sender.sendMessage(color("&e/bankatm give <id> [player] [amount] &7- Give the shop-ready ATM item."));
        sender.sendMessage(color("&e/bankatm list &7- List ATM definitions."));
        sender.sendMessage(color("&e/bankatm instances &7- List every placed ATM."));
        sender.sendMessage(color("&e/bankatm info &7- Inspect the ATM you are looking at."));
        sender.sendMessage(color("&e/bankatm lock &7- Lock the targeted ATM in place."));
        sender.sendMessage(color("&e/bankatm unlock &7- Unlock the targeted ATM."));
        sender.sendMessage(color("&e/bankatm remove &7- Admin-remove the targeted ATM."));
        sender.sendMessage(color("&e/bankatm reload &7- Reload definitions and placed instances."));
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                      @NotNull String label, @NotNull String[] args) {
        // Non-admins get no suggestions, which matches the permission check in onCommand.
        if (!sender.hasPermission("simplebank.admin")) {
            return List.of();
        }
        if (args.length == 1) {
            return match(args[0], List.of("help", "give", "list", "instances", "info",
                    "lock", "unlock", "remove", "reload"));
        }
        // For give, the second argument completes definition ids and the third completes online
        // player names. The amount argument and every other subcommand get no suggestions.
        if (args.length == 2 && args[0].equalsIgnoreCase("give")) {
            List<String> ids = new ArrayList<>();
            for (AtmDefinition atm : atmManager.getAtms()) {
                ids.add(atm.getId());
            }
            return match(args[1], ids);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("give")) {
            List<String> players = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                players.add(player.getName());
            }
            return match(args[2], players);
        }
        return List.of();
    }

    /**
     * Filters by case-insensitive prefix and sorts the result: input "in" against the subcommand
     * list yields "info" and "instances".
     */
    private List<String> match(String input, Collection<String> options) {
        String lowerInput = input.toLowerCase(Locale.ROOT);
        return options.stream()
                .filter(option -> option.toLowerCase(Locale.ROOT).startsWith(lowerInput))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    /**
     * The first 8 characters of a UUID's string form are the hex block before its first hyphen.
     */
    private String shortId(UUID uuid) {
        return uuid.toString().substring(0, 8);
    }

    /**
     * Turns '&' codes into Minecraft colour codes, so "&a" becomes green; strip relies on this
     * conversion before it removes the codes.
     */
    private String color(String message) {
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    private String strip(String message) {
        return ChatColor.stripColor(color(message));
    }
}
