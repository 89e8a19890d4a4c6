/*
 * Tests the bank rules below the menus. These are percentages cut to whole cents, the limits of
 * money text, a wallet economy that declines deposits, an existing wallet-review record and the
 * refusals of a direct transfer. Some tests call BankService and Money directly; others script the
 * menus through BankMoneyTest's run helper.
 */
package com.cydetec.simplebank;

import static com.cydetec.simplebank.service.BankService.Result.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cydetec.simplebank.data.BankDataManager;
import com.cydetec.simplebank.market.Money;
import com.cydetec.simplebank.service.BankService;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;
import standin.WalletEconomy;

/** The rules beneath deposit, withdraw and transfer: percentages, money text and cents, the wallet bridge, transfers. */
class BankRulesTest {
    @TempDir Path dir;

    /**
     * An economy that declines every deposit into a wallet, so a bank withdrawal always meets an
     * economy failure.
     */
    static class Declining extends WalletEconomy {
        @Override public EconomyResponse depositPlayer(OfflinePlayer p, double a) { return new EconomyResponse(0, 0, EconomyResponse.ResponseType.FAILURE, "no"); }
    }

    @Test void percentageIsCutToWholeCentsAndClamped() {
        BankService service = new BankService(null, null, null);
        // 10.99 at 50 percent is 5.495, cut down rather than rounded to 5.49; 150 percent clamps
        // to the whole 10.99 and a negative percentage to 0.
        assertEquals(5.49, service.calculatePercentage(10.99, 50));
        assertEquals(10.99, service.calculatePercentage(10.99, 150));
        assertEquals(0, service.calculatePercentage(10.99, -5));
    }

    @Test void moneyTextAndCentsAtTheirEdges() {
        assertEquals(29, Money.parse("0.29"));
        assertEquals(29, Money.cents(0.29));
        // 1.999 gives 199 cents, so fractions of a cent are dropped, not rounded up.
        assertEquals(199, Money.cents(1.999));
        assertEquals(Money.MAX, Money.parse("1000000000"));
        for (String bad : List.of("999999999999", "1000000000.01", "1234567890123", "12.345", "0", "abc"))
            assertThrows(IllegalArgumentException.class, () -> Money.parse(bad), bad);
        assertThrows(IllegalArgumentException.class, () -> Money.cents(-0.01));
        assertThrows(IllegalArgumentException.class, () -> Money.cents(Double.NaN));
    }

    @Test void aDeclinedWalletDepositUndoesTheBankDebitAndAReviewRecordRefusesBothWays() {
        StandInServer server = new StandInServer(dir.toFile(), new Declining(), l -> {});
        // Withdrawing everything with the declining economy reports ECONOMY ERROR and leaves the
        // 250 in the bank and the wallet at 0.
        String out = BankMoneyTest.run(server, BankMoneyTest.RICH + "Alice /bank\nAlice click 22\nAlice click 34\nAlice click 40\nAlice /bank\nAlice show");
        assertTrue(out.contains("[Alice] ECONOMY ERROR") && out.contains("Wallet: 0.00 | Bank: 250.00"));
        server.stop();
        UUID alice = ((Player) server.player("Alice")).getUniqueId();
        BankDataManager data = new BankDataManager((SimpleBankPlugin) server.plugin);
        data.load();
        assertFalse(data.snapshot().contains("wallet-review." + alice));
        // A wallet-review record is written straight into data.yml while the server is stopped.
        // After the restart both the withdraw and the deposit are refused with its message, which
        // is why exactly two copies are counted.
        data.transaction(c -> { c.set("wallet-review." + alice + ".amount", 1.0); return null; });
        server = new StandInServer(dir.toFile(), new Declining(), l -> {});
        out = BankMoneyTest.run(server, "join Alice\nAlice /bank\nAlice click 22\nAlice click 28\nAlice click 40\nAlice /bank\nAlice click 20\nAlice click 28\nAlice click 40");
        assertEquals(2, out.split("A previous wallet operation needs bank admin review.").length - 1);
        assertTrue(BankMoneyTest.run(server, "Alice /bank\nAlice show").contains("Bank: 250.00"));
    }

    @Test void transferAmountRefusesSelfTooLittleAndTooMuch() {
        StandInServer server = new StandInServer(dir.toFile(), new WalletEconomy(), l -> {});
        BankMoneyTest.run(server, BankMoneyTest.RICH + "join Bob");
        BankDataManager data = new BankDataManager((SimpleBankPlugin) server.plugin);
        data.load();
        // A second BankService over its own freshly loaded BankDataManager sees Alice's 250,
        // because every committed transaction is already on disk.
        BankService service = new BankService(server.plugin, server.economy, data);
        Player alice = server.player("Alice");
        UUID bob = ((Player) server.player("Bob")).getUniqueId();
        assertEquals(INVALID_TARGET, service.transferAmount(alice, alice.getUniqueId(), 1));
        // 0.009 is below one cent and 250.01 is one cent over Alice's bank; none of the three
        // refusals credits Bob.
        assertEquals(AMOUNT_TOO_SMALL, service.transferAmount(alice, bob, 0.009));
        assertEquals(NO_BANK_MONEY, service.transferAmount(alice, bob, 250.01));
        assertEquals(0, data.getBalance(bob));
    }
}
