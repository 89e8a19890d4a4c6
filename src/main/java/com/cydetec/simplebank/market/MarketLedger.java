/*
 * Keeps the market, auctions and player trades as paths in the bank's YAML data, changing them
 * only inside bank.transaction callbacks. Items enter as handoff receipts from draft, which
 * publish turns into listings, restock folds into shops and addTrade moves into trades; items
 * leave as mail entries. Listings and trades carry a revision counter bumped by stock, bid and
 * content changes, so callers pass the revision they showed and a stale one is rejected. Failed
 * checks throw IllegalArgumentException with a player-facing message. settle and expireTrades are
 * time sweeps that read a snapshot first.
 */
package com.cydetec.simplebank.market;

import com.cydetec.simplebank.data.BankDataManager;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class MarketLedger {
    public final BankDataManager bank;
    public MarketLedger(BankDataManager bank) { this.bank = bank; }
    private static void require(boolean condition, String message) { if (!condition) throw new IllegalArgumentException(message); }
    /**
     * Returns a copy, so callers can delete entries from data while iterating; a missing section
     * gives an empty set.
     */
    public static Set<String> keys(YamlConfiguration data, String path) { ConfigurationSection section = data.getConfigurationSection(path); return section == null ? Set.of() : new LinkedHashSet<>(section.getKeys(false)); }
    /**
     * Each mail entry gets a random id under the owner, so repeated mailings never overwrite each
     * other; a count below one writes nothing.
     */
    private static void mail(YamlConfiguration data, String owner, String item, int count, String reason) { if (count < 1) return; String id = "mail." + owner + "." + UUID.randomUUID(); data.set(id + ".item", item); data.set(id + ".count", count); data.set(id + ".reason", reason); }

    public String draft(UUID actor, String item, int count, String kind) {
        require(count > 0 && count <= 64, "Invalid stock quantity");
        // A player may hold only one handoff at a time; any existing receipt blocks a new one.
        return bank.transaction(data -> { require(keys(data, "handoffs." + actor).isEmpty(), "Previous item handoff needs admin review"); String id = UUID.randomUUID().toString(); String p = "handoffs." + actor + "." + id; data.set(p + ".item", item); data.set(p + ".count", count); data.set(p + ".intent", kind); return id; });
    }
    public String publish(UUID actor, String handoff, String kind, long price, long duration, long now) {
        require(Set.of("shop", "auction").contains(kind) && price > 0 && price <= Money.MAX, "Invalid listing");
        // Duration is in milliseconds: one minute to seven days. It is checked for shops too and
        // becomes their end time.
        require(duration >= 60_000L && duration <= 604_800_000L, "Invalid auction duration");
        // The 30-listing cap counts every listing the actor owns, shops and auctions together; the
        // handoff receipt is deleted only after its item and count are copied.
        return bank.transaction(data -> { String p = "handoffs." + actor + "." + handoff; require(data.contains(p), "Missing held-item receipt"); require(keys(data, "listings").stream().filter(id -> actor.toString().equals(data.getString("listings." + id + ".owner"))).count() < 30, "Maximum 30 active listings"); String id = UUID.randomUUID().toString(); String b = "listings." + id; data.set(b + ".owner", actor.toString()); data.set(b + ".kind", kind); data.set(b + ".item", data.getString(p + ".item")); data.set(b + ".stock", data.getInt(p + ".count")); data.set(b + ".price", price); data.set(b + ".end", now + duration); data.set(b + ".revision", 0); data.set(p, null); return id; });
    }
    public void buy(UUID buyer, String listingId, int count, int revision) {
        // Price times count uses multiplyExact, so an overflowing total throws instead of
        // wrapping. The buyer is charged before the owner is paid, so an unaffordable purchase
        // fails before any credit. Example: price 250, count 4 gives total 1000 cents.
        bank.transaction(data -> { String b = "listings." + listingId; require("shop".equals(data.getString(b + ".kind")), "Listing unavailable"); UUID owner = UUID.fromString(data.getString(b + ".owner")); require(!buyer.equals(owner), "Use My Listings to withdraw your stock"); require(data.getInt(b + ".revision") == revision, "Stock changed; reopen the listing"); int stock = data.getInt(b + ".stock"); require(count > 0 && count <= stock, "Not enough stock"); long total = Math.multiplyExact(data.getLong(b + ".price"), count); require(total <= Money.MAX, "Purchase too large"); Money.add(data, buyer, -total); Money.add(data, owner, total); mail(data, buyer.toString(), data.getString(b + ".item"), count, "Shop purchase"); data.set(b + ".stock", stock - count); data.set(b + ".revision", revision + 1); return null; });
    }
    public void restock(UUID actor, String listingId, String handoff, int revision) {
        // The stock cap is 36 * 64 = 2304; the handoff is consumed only when the items match
        // exactly.
        bank.transaction(data -> { String b = "listings." + listingId, p = "handoffs." + actor + "." + handoff; require(actor.toString().equals(data.getString(b + ".owner")) && "shop".equals(data.getString(b + ".kind")), "Not your shop listing"); require(data.getInt(b + ".revision") == revision && data.contains(p), "Listing changed"); require(Objects.equals(data.getString(b + ".item"), data.getString(p + ".item")), "Items must match exactly"); int stock = data.getInt(b + ".stock") + data.getInt(p + ".count"); require(stock <= 36 * 64, "Stock limit is 2304"); data.set(b + ".stock", stock); data.set(b + ".revision", revision + 1); data.set(p, null); return null; });
    }
    public void bid(UUID bidder, String listingId, long amount, int revision, long now) {
        bank.transaction(data -> {
            String b = "listings." + listingId;
            require("auction".equals(data.getString(b + ".kind")) && data.getLong(b + ".end") > now, "Auction ended");
            require(!bidder.toString().equals(data.getString(b + ".owner")), "Cannot bid on your auction");
            require(data.getInt(b + ".revision") == revision, "Bid changed; review the new price");
            String previous = data.getString(b + ".bidder"); long old = data.getLong(b + ".bid");
            // A new bid must beat the current one by at least 5%, rounded up
            long minimum = previous == null ? data.getLong(b + ".price") : Math.addExact(old, Math.max(1, (old + 19) / 20));
            require(amount >= minimum && amount <= Money.MAX, "Minimum bid: " + Money.format(minimum));
            // When the leading bidder raises, the old bid is refunded first so only the difference
            // must be affordable: 1000 then 1050 nets 50.
            if (previous != null && previous.equals(bidder.toString())) Money.add(data, bidder, old);
            Money.add(data, bidder, -amount);
            // An outbid player is refunded only after the new bidder has been charged.
            if (previous != null && !previous.equals(bidder.toString())) Money.add(data, UUID.fromString(previous), old);
            data.set(b + ".bidder", bidder.toString()); data.set(b + ".bid", amount); data.set(b + ".revision", revision + 1); return null;
        });
    }
    public void cancelListing(UUID actor, String listingId) {
        // Shops can always be withdrawn; auctions only while they have no bids, since a bid holds
        // money.
        bank.transaction(data -> { String b = "listings." + listingId; require(actor.toString().equals(data.getString(b + ".owner")), "Not your listing"); require(data.getString(b + ".bidder") == null, "An auction with bids cannot be cancelled"); mail(data, actor.toString(), data.getString(b + ".item"), data.getInt(b + ".stock"), "Cancelled listing"); data.set(b, null); return null; });
    }
    public void settle(long now) {
        YamlConfiguration snapshot = bank.snapshot();
        // The snapshot pre-check avoids opening a transaction when no auction has ended.
        if (keys(snapshot, "listings").stream().noneMatch(id -> "auction".equals(snapshot.getString("listings." + id + ".kind")) && snapshot.getLong("listings." + id + ".end") <= now)) return;
        // The bid was already taken from the winner when placed, so settling only credits the
        // owner. Without a bidder the item is mailed back to the owner.
        bank.transaction(data -> { for (String id : keys(data, "listings")) { String b = "listings." + id; if ("auction".equals(data.getString(b + ".kind")) && data.getLong(b + ".end") <= now) { String owner = data.getString(b + ".owner"), winner = data.getString(b + ".bidder"); if (winner != null) Money.add(data, UUID.fromString(owner), data.getLong(b + ".bid")); mail(data, winner == null ? owner : winner, data.getString(b + ".item"), data.getInt(b + ".stock"), winner == null ? "Unsold auction" : "Auction won"); data.set(b, null); } } return null; });
    }

    public String tradeFor(UUID actor) { YamlConfiguration data = bank.snapshot(); return keys(data, "trades").stream().filter(id -> actor.toString().equals(data.getString("trades." + id + ".a")) || actor.toString().equals(data.getString("trades." + id + ".b"))).findFirst().orElse(null); }
    public String invite(UUID a, UUID b, long now) {
        require(!a.equals(b), "Choose another player");
        // A player can be in only one trade, as either side; an invitation lasts five minutes.
        return bank.transaction(data -> { for (String id : keys(data, "trades")) { String p="trades."+id; require(!List.of(data.getString(p+".a"),data.getString(p+".b")).contains(a.toString())&&!List.of(data.getString(p+".a"),data.getString(p+".b")).contains(b.toString()), "One player already has a trade"); } String id=UUID.randomUUID().toString(), p="trades."+id; data.set(p+".a",a.toString()); data.set(p+".b",b.toString()); data.set(p+".active",false); data.set(p+".end",now+300_000L); return id; });
    }
    /**
     * Maps the actor to side a or b, and rejects anyone not in the trade.
     */
    private static String side(YamlConfiguration data, String p, UUID actor) { if (actor.toString().equals(data.getString(p+".a"))) return "a"; if (actor.toString().equals(data.getString(p+".b"))) return "b"; throw new IllegalArgumentException("Not your trade"); }
    public void acceptInvite(UUID actor, String id, long now) { bank.transaction(data -> { String p="trades."+id; require(actor.toString().equals(data.getString(p+".b")) && data.getLong(p+".end") > now, "Invitation expired"); data.set(p+".active", true); return null; }); }
    /**
     * Only the invited player (side b) can accept, and only before the end time.
     */
    public void addTrade(UUID actor, String trade, String handoff) { bank.transaction(data -> { String p="trades."+trade, h="handoffs."+actor+"."+handoff, side=side(data,p,actor); require(data.getBoolean(p+".active") && data.getLong(p+".end") > System.currentTimeMillis(), "Trade unavailable"); require(data.contains(h), "Missing handoff"); require(keys(data,p+".items."+side).size() < 9, "Maximum nine stacks per side"); String id=UUID.randomUUID().toString(); data.set(p+".items."+side+"."+id+".item", data.getString(h+".item")); data.set(p+".items."+side+"."+id+".count", data.getInt(h+".count")); data.set(h,null); data.set(p+".revision", data.getInt(p+".revision")+1); data.set(p+".accepted",null); return null; }); }
    /**
     * Adding items bumps the revision and clears both acceptances, so each side must accept the
     * new contents. This check uses the current clock instead of a passed time.
     */
    public boolean acceptTrade(UUID actor, String trade, int revision, long now) {
        // Returns true only when this acceptance completes the trade: each side's items are mailed
        // to the other player and the trade is deleted.
        return bank.transaction(data -> { String p="trades."+trade, side=side(data,p,actor); require(data.getBoolean(p+".active") && data.getLong(p+".end") > now, "Trade unavailable"); require(data.getInt(p+".revision") == revision, "Offer changed; review before accepting"); require(!keys(data,p+".items.a").isEmpty() || !keys(data,p+".items.b").isEmpty(), "Trade is empty"); data.set(p+".accepted."+side,true); if (data.getBoolean(p+".accepted.a") && data.getBoolean(p+".accepted.b")) { for (String s : List.of("a","b")) { String receiver=data.getString(p+"."+(s.equals("a")?"b":"a")); for (String item : keys(data,p+".items."+s)) { String b=p+".items."+s+"."+item; mail(data, receiver, data.getString(b+".item"), data.getInt(b+".count"), "Player trade"); } } data.set(p,null); return true; } return false; });
    }
    public void cancelTrade(UUID actor, String trade) {
        // An already removed trade is a no-op; otherwise items go back to the side that offered
        // them.
        bank.transaction(data -> { String p="trades."+trade; if (!data.contains(p)) return null; side(data,p,actor); for (String s : List.of("a","b")) for (String i : keys(data,p+".items."+s)) { String b=p+".items."+s+"."+i; mail(data, data.getString(p+"."+s), data.getString(b+".item"), data.getInt(b+".count"), "Cancelled trade"); } data.set(p,null); return null; });
    }
    /**
     * Each due trade, accepted or only invited, is cancelled in its own transaction as side a.
     */
    public void expireTrades(long now) { YamlConfiguration snapshot = bank.snapshot(); for (String id : keys(snapshot,"trades")) if (snapshot.getLong("trades."+id+".end") <= now) cancelTrade(UUID.fromString(snapshot.getString("trades."+id+".a")), id); }
}
