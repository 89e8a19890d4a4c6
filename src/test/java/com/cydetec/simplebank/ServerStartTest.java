/*
 * Starts the plugin on a StandInServer and checks its life cycle. With an economy it enables and
 * each of its six commands gets an executor; with none it disables itself and writes no data.yml.
 * Also covered are /bank for a player and for the console, and what a stop does to an open trade,
 * open menus and the saved files.
 */
package com.cydetec.simplebank;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;
import standin.WalletEconomy;

/** Enable, disable and /bank: the plugin as the stand-in server loads it from its own plugin.yml. */
class ServerStartTest {
    @TempDir Path dir;

    @Test void enablesWithTheEconomyAndRegistersEveryCommand() {
        StandInServer server = new StandInServer(dir.toFile(), new WalletEconomy(), line -> {});
        assertTrue(server.plugin.isEnabled());
        assertTrue(server.output.contains("[SimpleBank] SimpleBank enabled with economy provider: Wallet"));
        for (String command : List.of("bank", "bankatm", "bankshop", "bankauction", "banktrade", "bankinbox"))
            assertNotNull(((JavaPlugin) server.plugin).getCommand(command).getExecutor(), command);
    }

    @Test void withoutVaultItDisablesItselfAndSavesNothing() {
        // A null economy gives a server with no Vault economy provider.
        StandInServer server = new StandInServer(dir.toFile(), null, line -> {});
        assertFalse(server.plugin.isEnabled());
        assertTrue(server.output.contains("[SimpleBank] SEVERE: No Vault economy provider was found."));
        server.stop();
        assertFalse(Files.exists(dir.resolve("plugins/SimpleBank/data.yml")));
    }

    @Test void bankOpensTheMenuWithBothBalancesAndRefusesTheConsole() {
        StandInServer server = new StandInServer(dir.toFile(), new WalletEconomy(), line -> {});
        server.run("join Alice");
        server.run("wallet Alice 250");
        server.run("Alice /bank");
        String shown = String.join("\n", server.run("Alice show"));
        assertTrue(shown.contains("== SimpleBank | Your Bank"));
        assertTrue(shown.contains("Wallet: 250.00 | Bank: 0.00"));
        assertEquals(List.of("[Console] Only players can use /bank."), server.run("/bank"));
    }

    @Test void stopCancelsTradesClosesMenusAndSavesBankDataAndAtmInstances() throws Exception {
        StandInServer server = new StandInServer(dir.toFile(), new WalletEconomy(), line -> {});
        // Bob accepts Alice's invitation and offers a held stack of three diamonds, so a trade
        // with items is open when the server stops.
        for (String line : List.of("join Alice", "join Bob", "Alice /banktrade Bob", "Bob /banktrade", "Bob click 22", "Bob hold DIAMOND 3", "Bob click 38", "Alice /bank"))
            server.run(line);
        server.stop();
        // Alice's bank menu has been closed, leaving the player's own crafting view.
        assertEquals("Crafting", server.player("Alice").getOpenInventory().getTitle());
        // The cancelled trade's three diamonds are saved as mail in data.yml.
        assertTrue(Files.readString(dir.resolve("plugins/SimpleBank/data.yml")).contains("count: 3\n      reason: Cancelled trade"));
        assertTrue(Files.exists(dir.resolve("plugins/SimpleBank/atm-instances.yml")));
    }
}
