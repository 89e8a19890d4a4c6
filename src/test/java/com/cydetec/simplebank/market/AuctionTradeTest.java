/*
 * Tests the market at two levels: scripted players on a StandInServer list, bid, trade and collect
 * through menus, while other tests call MarketLedger directly with set times in milliseconds and
 * amounts in cents. Items leave the market as mail that the inbox shows, which mail() reads back
 * as reason and count.
 */
package com.cydetec.simplebank.market;

import static org.junit.jupiter.api.Assertions.*;

import com.cydetec.simplebank.SimpleBankPlugin;
import com.cydetec.simplebank.data.BankDataManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;
import standin.WalletEconomy;

/** Auctions, item trading, the repeating market task and the MarketLedger rules beneath them. */
class AuctionTradeTest {
    @TempDir Path dir;
    StandInServer server;

    private StandInServer start() { return server = new StandInServer(dir.toFile(), new WalletEconomy(), line -> {}); }
    private String run(String... lines) { StringBuilder out = new StringBuilder(); for (String l : lines) out.append(String.join("\n", server.run(l))).append('\n'); return out.toString(); }
    /**
     * Sets every saved end time to 1 so all auctions and trades in data.yml have ended when the
     * server returns, and appends extra YAML such as a hand-made trade.
     */
    private void restartWithEndsPassed(String extra) throws Exception {
        server.stop();
        Path file = dir.resolve("plugins/SimpleBank/data.yml");
        Files.writeString(file, Files.readString(file).replaceAll("end: \\d+", "end: 1") + extra);
        start();
    }
    /**
     * Gives each UUID 20.0 in a separately loaded BankDataManager over the plugin's data folder
     * and builds the ledger on it.
     */
    private MarketLedger ledger(UUID... rich) {
        start();
        BankDataManager bank = new BankDataManager((SimpleBankPlugin) server.plugin);
        bank.load();
        bank.transaction(d -> { for (UUID id : rich) d.set("balances." + id, 20.0); return null; });
        return new MarketLedger(bank);
    }
    private static List<String> mail(MarketLedger l, UUID to) {
        var d = l.bank.snapshot();
        return MarketLedger.keys(d, "mail." + to).stream().map(k -> d.getString("mail." + to + "." + k + ".reason") + " " + d.getInt("mail." + to + "." + k + ".count")).toList();
    }
    private Object top() { return ((Player) server.player("Alice")).getOpenInventory().getTopInventory(); }
    private static void refused(String message, Runnable rule) { assertEquals(message, assertThrows(IllegalArgumentException.class, rule::run).getMessage()); }

    @Test void auctionIsListedBidOnOutbidAndSettledAfterItsEnd() throws Exception {
        start();
        run("join Alice", "join Bob", "join Carol");
        for (String p : List.of("Bob", "Carol")) run("wallet " + p + " 20", p + " /bank", p + " click 20", p + " click 34", p + " click 40");
        run("Alice hold DIAMOND 5", "Alice /bank", "Alice click 38", "Alice click 6", "Alice click 11", "Alice type 10", "Alice click 2", "Alice click 31", "Alice click 31");
        assertTrue(run("Alice show").contains("\"Duration: 1 hours\""));
        assertTrue(run("Alice click 40").contains("[Alice] Your auction listing is now published."));
        assertTrue(run("Bob /bankauction", "Bob show").contains("Starting bid: 10.00 | Current bid: 0.00 | Ends: "));
        assertTrue(run("Bob click 10", "Bob click 40").contains("[Bob] Bid placed; bank funds reserved. Outbid funds refund automatically."));
        assertTrue(run("Carol /bank", "Carol click 31", "Carol click 10", "Carol show").contains("Selected bid: 10.50"));
        run("Carol click 40", "Bob /bank");
        // Bob's reserved 10.00 came back when Carol outbid him with 10.50, five percent more, so
        // his bank is 20.00 again.
        assertTrue(run("Bob show").contains("Bank: 20.00"));
        assertTrue(run("Alice /bank", "Alice click 38", "Alice click 10", "Alice click 33").contains("[Alice] An auction with bids cannot be cancelled"));
        restartWithEndsPassed("");
        run("join Alice", "join Carol", "Alice /bankauction", "Alice /bank");
        // After the restart the auction settles: Alice is paid Carol's 10.50 and Carol's inbox
        // holds the five diamonds.
        assertTrue(run("Alice show").contains("Bank: 10.50"));
        assertTrue(run("Carol /bankinbox", "Carol show").contains("DIAMOND x1 | Waiting: 5 | Auction won"));
    }

    @Test void theRepeatingTaskSettlesLogsAFailureKeepsRunningAndRedrawsMarketMenus() throws Exception {
        start();
        run("join Alice", "Alice hold STONE 3", "Alice /bank", "Alice click 38", "Alice click 6", "Alice click 40");
        // A trade whose a is the text bad makes settlement fail when it reads that UUID.
        restartWithEndsPassed("trades:\n  t: {a: bad, b: " + ((Player) server.player("Alice")).getUniqueId() + ", end: 1}\n");
        // Nothing about settlement appears in the first 17 ticks; the severe log shows in the next
        // command's output, and the unsold stone has still been returned.
        assertFalse(run("join Alice", "tick 17").contains("settlement"));
        assertTrue(run("Alice inv").contains("[SimpleBank] SEVERE: Market settlement stopped: java.lang.IllegalArgumentException: Invalid UUID string: bad"));
        assertTrue(run("Alice /bankinbox", "Alice show").contains("STONE x1 | Waiting: 3 | Unsold auction"));
        run("quit Alice", "join Alice", "Alice /bankshop");
        var shown = top();
        // 600 more ticks neither repeat the failure nor stop the task, and the open shop menu is
        // replaced by a redrawn inventory.
        assertFalse(run("tick 600").contains("Market settlement stopped"));
        assertNotSame(shown, top());
    }

    @Test void bidRules() {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID();
        MarketLedger l = ledger(b, c);
        // Five items at a start bid of 1000 cents, running 60 000 ms from time 0; bid takes the
        // cents, the number of bids the bidder saw and the time.
        String x = l.publish(a, l.draft(a, "I", 5, "k"), "auction", 1000, 60_000, 0);
        refused("Cannot bid on your auction", () -> l.bid(a, x, 1000, 0, 1));
        refused("Minimum bid: 10.00", () -> l.bid(b, x, 999, 0, 1));
        l.bid(b, x, 1000, 0, 1);
        // c still claims 0 bids seen after b's bid, so it is refused until it passes 1.
        refused("Bid changed; review the new price", () -> l.bid(c, x, 1050, 0, 1));
        l.bid(c, x, 1050, 1, 1);
        assertEquals(20.0, l.bank.getBalance(b));
        // After 10.50 the minimum is 1050 × 1.05 = 1102.5 cents, rounded up to 1103, so 1102 is
        // refused.
        refused("Minimum bid: 11.03", () -> l.bid(b, x, 1102, 2, 1));
        l.bid(b, x, 1103, 2, 1);
        // b raises its own lead to 20.00, which ties up all of b's 20.0, while c's outbid 10.50 is
        // already back.
        l.bid(b, x, 2000, 3, 1);
        assertEquals(0.0, l.bank.getBalance(b));
        assertEquals(20.0, l.bank.getBalance(c));
        refused("Not enough bank money", () -> l.bid(c, x, 2100, 4, 1));
        // At 60 000, the end time itself, the auction counts as ended.
        refused("Auction ended", () -> l.bid(c, x, 2100, 4, 60_000));
    }

    @Test void settlePaysTheSellerAndMailsTheStackOrReturnsAnUnsoldOne() {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        MarketLedger l = ledger(b);
        String sold = l.publish(a, l.draft(a, "I", 5, "k"), "auction", 1000, 60_000, 0);
        l.publish(b, l.draft(b, "J", 2, "k"), "auction", 1000, 60_000, 0);
        l.bid(b, sold, 1500, 0, 1);
        // One millisecond before the end nothing settles; at the end a is paid b's 15.00, b gets
        // the five items, and b's own bidless auction returns its two.
        l.settle(59_999);
        assertEquals(2, MarketLedger.keys(l.bank.snapshot(), "listings").size());
        l.settle(60_000);
        assertEquals(15.0, l.bank.getBalance(a));
        assertEquals(List.of("Auction won 5", "Unsold auction 2"), mail(l, b));
        assertTrue(MarketLedger.keys(l.bank.snapshot(), "listings").isEmpty());
    }

    @Test void playersTradeHeldStacksIntoEachOthersInbox() {
        start();
        run("join Alice", "join Bob");
        assertTrue(run("Alice /banktrade Bob").contains("[Bob] Alice invited you to trade. Open /banktrade to accept."));
        assertTrue(run("Bob /banktrade", "Bob show").contains("22: LIME_DYE x1 \"Accept trade invitation\""));
        run("Bob click 22", "Alice hold DIAMOND 5", "Alice click 38", "Bob hold STONE 7", "Bob click 38", "Alice click 40");
        assertTrue(run("Bob click 40").contains("[Alice] Trade complete! Collect items in the bank inbox."));
        assertTrue(run("Alice /bankinbox", "Alice show").contains("STONE x1 | Waiting: 7 | Player trade"));
        assertTrue(run("Bob /bankinbox", "Bob show").contains("DIAMOND x1 | Waiting: 5 | Player trade"));
        // Both accept in the same tick: Alice's refresh must not drop Bob's queued click.
        run("Alice /banktrade Bob", "Bob /banktrade", "Bob click 22", "Alice hold GOLD_INGOT 2", "Alice click 38");
        for (String name : List.of("Alice", "Bob")) server.callEvent(new InventoryClickEvent(((Player) server.player(name)).getOpenInventory(), 40, ClickType.LEFT));
        assertTrue(run("tick").contains("[Bob] Trade complete! Collect items in the bank inbox."));
    }

    @Test void tradeRules() {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID();
        MarketLedger l = ledger();
        long now = System.currentTimeMillis();
        refused("Choose another player", () -> l.invite(a, a, now));
        String t = l.invite(a, b, now);
        refused("One player already has a trade", () -> l.invite(c, b, now));
        // Before b accepts, no items can be added, and a, the inviter, gets the same refusal as a
        // late invitee when trying to accept.
        refused("Trade unavailable", () -> l.addTrade(a, t, "h"));
        refused("Invitation expired", () -> l.acceptInvite(a, t, now));
        // Invitations last less than 300 000 ms.
        refused("Invitation expired", () -> l.acceptInvite(b, t, now + 300_000));
        l.acceptInvite(b, t, now);
        refused("Trade is empty", () -> l.acceptTrade(a, t, 0, now));
        for (int i = 0; i < 9; i++) l.addTrade(a, t, l.draft(a, "I", 2, "k"));
        refused("Maximum nine stacks per side", () -> l.addTrade(a, t, l.draft(a, "I", 1, "k")));
        // acceptTrade takes the count of changes the player saw; nine added stacks make it 9, so 8
        // is refused.
        refused("Offer changed; review before accepting", () -> l.acceptTrade(a, t, 8, now));
        // a's acceptance at 9 does not finish the trade; b's added stack makes the count 10 and
        // voids it, so a must accept again after b.
        assertFalse(l.acceptTrade(a, t, 9, now));
        l.addTrade(b, t, l.draft(b, "J", 3, "k"));
        assertFalse(l.acceptTrade(b, t, 10, now));
        assertTrue(l.acceptTrade(a, t, 10, now));
        // Each side's stacks go to the other's mail: nine stacks of two to b and one of three to
        // a.
        assertEquals(9, mail(l, b).stream().filter("Player trade 2"::equals).count());
        assertEquals(List.of("Player trade 3"), mail(l, a));
    }

    @Test void cancelAndExpiryReturnEachSidesItems() {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        MarketLedger l = ledger();
        long now = System.currentTimeMillis();
        String t = l.invite(a, b, now);
        l.acceptInvite(b, t, now);
        l.addTrade(a, t, l.draft(a, "I", 4, "k"));
        // Only a party to the trade may cancel, and cancelling returns a's four items to a's mail.
        refused("Not your trade", () -> l.cancelTrade(UUID.randomUUID(), t));
        l.cancelTrade(b, t);
        assertEquals(List.of("Cancelled trade 4"), mail(l, a));
        String u = l.invite(a, b, now);
        l.acceptInvite(b, u, now);
        l.addTrade(b, u, l.draft(b, "J", 6, "k"));
        // The trade accepted at now still exists at 299 999 ms and expires at 300 000, returning
        // b's six items.
        l.expireTrades(now + 299_999);
        assertEquals(u, l.tradeFor(a));
        l.expireTrades(now + 300_000);
        assertEquals(List.of("Cancelled trade 6"), mail(l, b));
        assertNull(l.tradeFor(a));
    }
}
