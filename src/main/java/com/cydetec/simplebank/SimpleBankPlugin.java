/*
 * Starts the bank plugin and shuts it down. On enable it saves the default config, requires a
 * Vault economy provider, loads bank data, and then builds the bank service, the commerce GUI, the
 * bank GUI and the ATM managers in dependency order, registering their listeners and command
 * executors. The fields hold the single instances that everything else is handed. On disable the
 * market is closed first, then bank data and ATM instances are saved, and each step is skipped
 * when enable stopped before creating it.
 */
package com.cydetec.simplebank;

import com.cydetec.simplebank.atm.AtmInstanceManager;
import com.cydetec.simplebank.atm.AtmItemFactory;
import com.cydetec.simplebank.atm.AtmListener;
import com.cydetec.simplebank.atm.AtmManager;
import com.cydetec.simplebank.atm.AtmStructureService;
import com.cydetec.simplebank.command.BankAtmCommand;
import com.cydetec.simplebank.command.BankCommand;
import com.cydetec.simplebank.data.BankDataManager;
import com.cydetec.simplebank.gui.BankGuiManager;
import com.cydetec.simplebank.market.CommerceGui;
import com.cydetec.simplebank.service.BankService;

import java.util.List;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class SimpleBankPlugin extends JavaPlugin {
    private Economy economy;
    private BankDataManager bankDataManager;
    private BankService bankService;
    private BankGuiManager bankGuiManager;
    private CommerceGui commerce;
    private AtmManager atmManager;
    private AtmInstanceManager atmInstanceManager;
    private AtmItemFactory atmItemFactory;
    private AtmStructureService atmStructureService;

    public CommerceGui getCommerce() { return commerce; }

    @Override public void onEnable() {
        saveDefaultConfig();
        // If no provider is found, the plugin disables itself and returns before any manager
        // exists, so every field after economy stays null for onDisable.
        if (!setupEconomy()) { getLogger().severe("No Vault economy provider was found."); getLogger().severe("Make sure Vault and an economy provider such as EssentialsX are installed."); getServer().getPluginManager().disablePlugin(this); return; }
        // Only keep the manager once loading succeeded, so a failed load is never saved over on disable
        BankDataManager manager = new BankDataManager(this); manager.load(); bankDataManager = manager;
        // The service needs both the economy and already loaded data, and the commerce GUI below
        // is built on top of it.
        bankService = new BankService(this, economy, bankDataManager);
        commerce = new CommerceGui(this, bankDataManager, bankService);
        getServer().getPluginManager().registerEvents(commerce, this);
        // The four market commands share the one CommerceGui as both executor and tab completer.
        for (String command : List.of("bankshop", "bankauction", "banktrade", "bankinbox")) { getCommand(command).setExecutor(commerce); getCommand(command).setTabCompleter(commerce); }
        bankGuiManager = new BankGuiManager(this, bankService, economy);
        // ATM definitions must be loaded before the instance manager loads, because
        // AtmInstanceManager.load drops any instance whose definition AtmManager.getAtm cannot
        // find.
        atmManager = new AtmManager(this); atmManager.loadAtms();
        atmInstanceManager = new AtmInstanceManager(this, atmManager); atmInstanceManager.load();
        atmItemFactory = new AtmItemFactory(this); atmStructureService = new AtmStructureService(this);
        getServer().getPluginManager().registerEvents(bankGuiManager, this);
        getServer().getPluginManager().registerEvents(new AtmListener(this, atmManager, atmInstanceManager, atmItemFactory, atmStructureService, bankGuiManager), this);
        BankCommand bankCommand = new BankCommand(bankGuiManager);
        // The bank and bankatm executors are only attached when the command is declared, so a
        // missing declaration does not stop the enable.
        if (getCommand("bank") != null) getCommand("bank").setExecutor(bankCommand);
        BankAtmCommand atmCommand = new BankAtmCommand(this, atmManager, atmInstanceManager, atmItemFactory, atmStructureService);
        if (getCommand("bankatm") != null) { getCommand("bankatm").setExecutor(atmCommand); getCommand("bankatm").setTabCompleter(atmCommand); }
        // The count covers only instances that survived load filtering, not every entry in the
        // file.
        getLogger().info("SimpleBank enabled with economy provider: " + economy.getName()); getLogger().info("Loaded " + atmInstanceManager.getInstances().size() + " placed ATM instance(s).");
    }

    /**
     * A failing market close is logged and swallowed so that both saves still run. The null checks
     * matter after an early return from onEnable: with no economy, nothing was loaded, so nothing
     * is written back.
     */
    @Override public void onDisable() { if (commerce != null) try { commerce.close(); } catch (Exception exception) { getLogger().severe("Market shutdown requires review: " + exception); } if (bankDataManager != null) bankDataManager.save(); if (atmInstanceManager != null) atmInstanceManager.save(); }

    /**
     * Returns true only when the Vault plugin is present, an Economy registration exists and its
     * provider is non-null, storing that provider in economy as a side effect.
     */
    private boolean setupEconomy() { if (getServer().getPluginManager().getPlugin("Vault") == null) return false; RegisteredServiceProvider<Economy> registration = getServer().getServicesManager().getRegistration(Economy.class); if (registration == null) return false; economy = registration.getProvider(); return economy != null; }
}
