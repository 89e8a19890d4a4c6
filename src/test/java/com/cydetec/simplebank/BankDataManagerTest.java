/*
 * Checks BankDataManager against a JUnit temporary folder. A transaction must reach data.yml
 * before it returns, and a change that throws must leave both memory and file alone. An unparsable
 * file must stop both the enable and a direct load without being written over, and a balance must
 * survive being written as text and read back.
 */
package com.cydetec.simplebank;

import static org.junit.jupiter.api.Assertions.*;

import com.cydetec.simplebank.data.BankDataManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;
import standin.WalletEconomy;

class BankDataManagerTest {
    @TempDir Path dir;

    /**
     * Each call builds a new server and plugin over the same temporary folder, so every manager in
     * one test reads and writes the same plugins/SimpleBank/data.yml.
     */
    private BankDataManager manager() {
        return new BankDataManager((SimpleBankPlugin) new StandInServer(dir.toFile(), new WalletEconomy(), line -> {}).plugin);
    }

    @Test void aFailedChangeLeavesMemoryAndFileAndACommittedOneIsOnDiskFirst() throws Exception {
        BankDataManager bank = manager();
        Path file = dir.resolve("plugins/SimpleBank/data.yml");
        // The change looks for data.yml while it runs; the copy is only written after the change
        // returns, so the file must not exist yet and the result is "ok".
        String written = bank.transaction(data -> { data.set("balances.a", 5.0); return Files.exists(file) ? "early" : "ok"; });
        assertEquals("ok", written);
        assertTrue(Files.readString(file).contains("a: 5.0"));
        String before = Files.readString(file);
        assertThrows(IllegalArgumentException.class, () -> bank.transaction(data -> { data.set("balances.a", 1.0); throw new IllegalArgumentException("rule"); }));
        assertEquals(5.0, bank.snapshot().getDouble("balances.a"));
        assertEquals(before, Files.readString(file));
    }

    @Test void aBrokenFileStopsTheLoadAndTheEnableAndIsNotWrittenOver() throws Exception {
        Path file = dir.resolve("plugins/SimpleBank/data.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "balances: [unclosed");
        StandInServer server = new StandInServer(dir.toFile(), new WalletEconomy(), line -> {});
        assertFalse(server.plugin.isEnabled());
        server.stop();
        assertEquals("balances: [unclosed", Files.readString(file));
        assertThrows(IllegalStateException.class, new BankDataManager((SimpleBankPlugin) server.plugin)::load);
    }

    @Test void aBalanceWhoseTextIsInENotationComesBackAfterSaveAndLoad() {
        BankDataManager bank = manager();
        UUID id = UUID.randomUUID();
        // Double.toString writes 12345678.91 as 1.234567891E7, and the empty transaction below
        // sends that value through the copy's text round trip once more before the save and the
        // fresh load.
        bank.transaction(data -> { data.set("balances." + id, 12345678.91); return null; });
        bank.transaction(data -> null);
        bank.save();
        BankDataManager again = manager();
        again.load();
        assertEquals(12345678.91, again.getBalance(id));
    }
}
