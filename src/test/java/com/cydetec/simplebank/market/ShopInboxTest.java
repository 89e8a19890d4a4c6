/*
 * Tests the market two ways: scripted sessions on a StandInServer, where players join, run
 * commands, click menu slots and type input while the printed output is searched, and direct
 * MarketLedger calls over a freshly loaded BankDataManager, checking exception messages and stored
 * values. Every test calls start, directly or through ledger, before anything else, because run,
 * has and the helpers all use s. The bank and list helpers replay fixed click sequences, so their
 * slot numbers must follow the menu layouts.
 */
package com.cydetec.simplebank.market;

import static org.junit.jupiter.api.Assertions.*;

import com.cydetec.simplebank.SimpleBankPlugin;
import com.cydetec.simplebank.data.BankDataManager;

import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;
import standin.WalletEconomy;

/** Shops, managing listings, the collection inbox and the market commands from the stand-in server's console, then the ledger rules beneath them. */
class ShopInboxTest {
    /**
     * JUnit gives each test a new empty folder, and every server the test starts gets that same
     * folder.
     */
    @TempDir Path dir;
    StandInServer s;
    /**
     * Random ids that never join, used only by the direct ledger tests.
     */
    final UUID a = UUID.randomUUID(), b = UUID.randomUUID();

    void start() { s = new StandInServer(dir.toFile(), new WalletEconomy(), l -> {}); }
    /**
     * Every output line of every script line is gathered into one newline-separated string, so one
     * has check can match text printed by any step.
     */
    String run(String... lines) { var out = new StringBuilder(); for (String l : lines) s.run(l).forEach(o -> out.append(o).append('\n')); return out.toString(); }
    /**
     * On failure the message shows the missing part and the full output.
     */
    void has(String out, String... parts) { for (String p : parts) assertTrue(out.contains(p), p + " in\n" + out); }
    void bank(String p, int wallet) { run("join " + p, "wallet " + p + " " + wallet, p + " /bank", p + " click 20", p + " click 34", p + " click 40"); }
    void list(String item, int n) { run("Alice hold " + item + " " + n, "Alice /bankshop mine", "Alice click 2", "Alice click 11", "Alice type 2.50", "Alice click 2", "Alice click 40"); }
    /**
     * Requires an IllegalArgumentException carrying exactly this message, not just containing it.
     */
    void bad(String message, Executable call) { assertEquals(message, assertThrows(IllegalArgumentException.class, call).getMessage()); }
    /**
     * Starts a server first so that s.plugin exists for the BankDataManager, then loads its data
     * before the ledger wraps it.
     */
    MarketLedger ledger() { start(); var bank = new BankDataManager((SimpleBankPlugin) s.plugin); bank.load(); return new MarketLedger(bank); }

    @Test void j8ListAndBuyFromAShop() {
        start(); run("join Alice"); bank("Bob", 10); bank("Carol", 1);
        list("DIAMOND", 3);
        // Listing moves the held stack out of Alice's hand, and her shop appears as a head in slot
        // 10.
        has(run("Alice inv", "Bob /bankshop", "Bob show"), "hand: nothing", "10: PLAYER_HEAD x1 \"Alice's shop\"");
        has(run("Bob click 10", "Bob click 10", "Bob click 33", "Bob click 33", "Bob click 33", "Bob show"), "quantity: 3 | Total: 7.50");
        has(run("Bob click 29", "Bob click 40", "Bob /bankinbox", "Bob show"), "Purchased!", "Waiting: 2 | Shop purchase");
        has(run("Bob /bank", "Bob show", "Alice /bank", "Alice show"), "Bank: 5.00", "Alice's balances\" | Wallet: 0.00 | Bank: 5.00");
        // A seller cannot buy from her own listing.
        has(run("Alice /bankshop Alice", "Alice click 10", "Alice click 40"), "Use My Listings to withdraw your stock");
        // The shop name is matched regardless of case.
        has(run("Bob /bankshop alice", "Bob click 10", "Bob click 11", "Bob type 2", "Bob click 2", "Bob click 40"), "Not enough stock");
        // Carol's wallet of 1 leaves too little bank money for the purchase.
        has(run("Carol /bankshop Alice", "Carol click 10", "Carol click 40"), "[Carol] Not enough bank money");
        // Bob and Carol open the same listing; Bob confirms first, so Carol's confirm finds the
        // stock changed.
        has(run("Bob /bankshop Alice", "Bob click 10", "Carol /bankshop Alice", "Carol click 10", "Bob click 40", "Carol click 40"), "[Carol] Stock changed; reopen the listing");
        for (int i = 0; i < 29; i++) run("Alice hold STONE", "Alice /bankshop mine", "Alice click 2", "Alice click 40");
        // The diamond listing plus 29 stone listings makes 30, so the 31st is refused and the
        // stone stays in hand.
        has(run("Alice hold STONE", "Alice /bankshop mine", "Alice click 2", "Alice click 40", "Alice inv"), "Maximum 30 listings", "hand: STONE x1");
    }

    @Test void j9RestockAndRemoveAListing() {
        start(); run("join Alice"); list("DIAMOND", 10);
        has(run("Alice click 10", "Alice hold EMERALD 5", "Alice click 29"), "Held items must match the listing exactly");
        for (int i = 0; i < 35; i++) run("Alice hold DIAMOND 64", "Alice click 29", "Alice click 10");
        // 10 listed plus 35 restocks of 64 gives 2250; one more 64 would make 2314, above 2304, so
        // it is refused and the stack stays held.
        has(run("Alice hold DIAMOND 64", "Alice click 29", "Alice inv", "Alice show"), "Stock limit is 2304", "hand: DIAMOND x64", "Stock: 2250");
        has(run("Alice click 33", "Alice /bankinbox", "Alice show"), "Stock returned", "Waiting: 2250 | Cancelled listing");
    }

    @Test void j12InboxGivesOneStackAndSettlesAReceipt() {
        start(); run("join Alice"); list("DIAMOND", 64);
        // 64 listed, then restocks of 64 and 22 make 150, and cancelling sends all 150 to the
        // inbox.
        run("Alice click 10", "Alice hold DIAMOND 64", "Alice click 29", "Alice click 10", "Alice hold DIAMOND 22", "Alice click 29", "Alice click 10", "Alice click 33");
        // Claiming hands out one stack of 64, leaving 150 − 64 = 86 waiting.
        has(run("Alice /bank", "Alice click 40", "Alice click 10", "Alice inv", "Alice show"), "hand: DIAMOND x64", "Waiting: 86");
        Player alice = s.player("Alice");
        // With slot 0 holding the diamonds, this fills slots 1–35 so no inventory slot is free.
        for (int i = 1; i < 36; i++) alice.getInventory().setItem(i, new ItemStack(Material.STONE));
        has(run("Alice click 10", "Alice show"), "Free one inventory slot; items remain in your inbox", "Waiting: 86");
        // The server is stopped before a second BankDataManager loads and edits the stored data;
        // start then brings up a new server that reads the edit.
        s.stop();
        var bank = new BankDataManager((SimpleBankPlugin) s.plugin); bank.load();
        // Marks Alice's first inbox entry as already issued 20 items under receipt r, so the next
        // claim is held for admin review.
        bank.transaction(d -> { String m = "mail." + alice.getUniqueId() + "." + MarketLedger.keys(d, "mail." + alice.getUniqueId()).iterator().next(); d.set(m + ".receipt", "r"); d.set(m + ".issued", 20); return null; });
        start(); run("join Alice");
        has(run("Alice /bankinbox", "Alice click 10"), "needs admin review");
        var tagged = new ItemStack(Material.DIAMOND, 20); var meta = tagged.getItemMeta();
        meta.getPersistentDataContainer().set(new NamespacedKey("simplebank", "mail_receipt"), PersistentDataType.STRING, "r"); tagged.setItemMeta(meta);
        ((Player) s.player("Alice")).getInventory().setItem(5, tagged);
        // With a stack of 20 tagged with receipt r in slot 5, the claim settles the receipt:
        // Waiting falls from 86 to 66 and nothing new is handed out.
        has(run("Alice /bankinbox", "Alice click 10", "Alice show", "Alice inv"), "Waiting: 66", "hand: DIAMOND x64\n", "5: DIAMOND x20\n");
    }

    @Test void j13CommandsOpenTheirMenusAndCompleteNames() {
        start(); run("join Alice", "join Bob");
        // Each market command refuses the console.
        for (String c : new String[] {"bankshop", "bankauction", "banktrade", "bankinbox"}) has(run("/" + c), "[Console] Open these menus in game.");
        has(run("Alice /bankshop", "Alice show", "Alice /bankshop mine", "Alice show", "Alice /bankshop bob", "Alice show", "Alice /bankauction", "Alice show",
                "Alice /banktrade", "Alice show", "Alice /bankinbox", "Alice show", "Alice /bankshop zed", "Alice tab /bankshop b"),
                "== Player Shops", "== My Listings", "== Bob's Shop", "== Auctions", "== Players", "== Collection Inbox", "[Alice] Unknown player", "tab: [Bob]");
    }

    @Test void draftAndPublishRules() {
        MarketLedger m = ledger();
        bad("Invalid stock quantity", () -> m.draft(a, "x", 0, "k"));
        bad("Invalid stock quantity", () -> m.draft(a, "x", 65, "k"));
        String h = m.draft(a, "x", 64, "k");
        bad("Previous item handoff needs admin review", () -> m.draft(a, "x", 1, "k"));
        // Price must be above 0 and at most Money.MAX.
        bad("Invalid listing", () -> m.publish(a, h, "shop", 0, 60_000, 0));
        bad("Invalid listing", () -> m.publish(a, h, "shop", Money.MAX + 1, 60_000, 0));
        // The duration bounds are checked for shop listings too, not only auctions.
        bad("Invalid auction duration", () -> m.publish(a, h, "shop", 1, 59_999, 0));
        bad("Invalid auction duration", () -> m.publish(a, h, "shop", 1, 604_800_001, 0));
        bad("Missing held-item receipt", () -> m.publish(a, "none", "shop", 1, 60_000, 0));
        m.publish(a, h, "shop", Money.MAX, 604_800_000, 0);
        // The shop listing plus 29 auctions reach 30 active listings, so the next publish fails.
        for (int i = 0; i < 29; i++) m.publish(a, m.draft(a, "x", 1, "k"), "auction", 1, 60_000, 0);
        String last = m.draft(a, "x", 1, "k");
        bad("Maximum 30 active listings", () -> m.publish(a, last, "shop", 1, 60_000, 0));
    }

    @Test void buyRestockAndCancelRules() {
        MarketLedger m = ledger();
        // The assertions below imply this 5.0 reads as 500: 4 × 150 = 600 is refused, and 3 × 150
        // = 450 leaves 50.
        m.bank.transaction(d -> { d.set("balances." + b, 5.0); return null; });
        String id = m.publish(a, m.draft(a, "x", 10, "k"), "shop", 150, 60_000, 0), p = "listings." + id;
        bad("Use My Listings to withdraw your stock", () -> m.buy(a, id, 1, 0));
        // The last argument must match the listing's current state; 0 works before any sale.
        bad("Stock changed; reopen the listing", () -> m.buy(b, id, 1, 1));
        bad("Not enough stock", () -> m.buy(b, id, 11, 0));
        bad("Not enough bank money", () -> m.buy(b, id, 4, 0));
        m.buy(b, id, 3, 0);
        var d = m.bank.snapshot();
        assertEquals(50, Money.balance(d, b)); assertEquals(450, Money.balance(d, a)); assertEquals(7, d.getInt(p + ".stock"));
        String mail = "mail." + b + "." + MarketLedger.keys(d, "mail." + b).iterator().next();
        assertEquals(3, d.getInt(mail + ".count")); assertEquals("Shop purchase", d.getString(mail + ".reason"));
        String y = m.draft(a, "y", 1, "k");
        // After the sale above, 0 no longer matches and 1 does.
        bad("Listing changed", () -> m.restock(a, id, y, 0));
        bad("Items must match exactly", () -> m.restock(a, id, y, 1));
        // Clears the handoff left by the refused restock, since line-up of a second draft while
        // one is pending fails, and puts the stock at 2241 so 2241 + 64 = 2305 exceeds 2304.
        m.bank.transaction(c -> { c.set("handoffs." + a, null); c.set(p + ".stock", 2241); return null; });
        String x = m.draft(a, "x", 64, "k");
        bad("Stock limit is 2304", () -> m.restock(a, id, x, 1));
        // 2240 + 64 lands exactly on the 2304 limit, which is allowed.
        m.bank.transaction(c -> { c.set(p + ".stock", 2240); return null; });
        m.restock(a, id, x, 1);
        assertEquals(2304, m.bank.snapshot().getInt(p + ".stock"));
        bad("Not your listing", () -> m.cancelListing(b, id));
        m.cancelListing(a, id);
        d = m.bank.snapshot();
        assertFalse(d.contains(p));
        mail = "mail." + a + "." + MarketLedger.keys(d, "mail." + a).iterator().next();
        // Cancelling deletes the listing and mails the whole stock back to the seller.
        assertEquals(2304, d.getInt(mail + ".count")); assertEquals("Cancelled listing", d.getString(mail + ".reason"));
    }
}
