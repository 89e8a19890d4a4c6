/*
 * Implements /bank: a player sender gets the main bank GUI opened through BankGuiManager.openMain,
 * and any other sender gets a red error message. Both paths return true, so Bukkit never shows the
 * command's usage text.
 */
package com.cydetec.simplebank.command;

import com.cydetec.simplebank.gui.BankGuiManager;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class BankCommand implements CommandExecutor {
    private final BankGuiManager guiManager;

    public BankCommand(BankGuiManager guiManager) {
        this.guiManager = guiManager;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use /bank.");
            return true;
        }
        guiManager.openMain(player);
        return true;
    }
}
