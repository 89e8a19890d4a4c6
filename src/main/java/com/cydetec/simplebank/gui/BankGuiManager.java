package com.cydetec.simplebank.gui;

import com.cydetec.simplebank.SimpleBankPlugin;
import com.cydetec.simplebank.service.BankService;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/**
 * Opens the bank menu for /bank and the ATMs; the menu itself is CommerceGui's.
 */
public final class BankGuiManager implements Listener {
    private final SimpleBankPlugin plugin;

    public BankGuiManager(SimpleBankPlugin plugin, BankService service, Economy economy) {
        this.plugin = plugin;
    }

    /** A refusal, such as a missing simplebank.use, is told to the player in red. */
    public void openMain(Player player) {
        // Any exception from opening the menu is caught here and reaches the player only as its
        // message, in red.
        try { plugin.getCommerce().openMain(player); }
        catch (Exception exception) { player.sendMessage(ChatColor.RED + exception.getMessage()); }
    }
}
