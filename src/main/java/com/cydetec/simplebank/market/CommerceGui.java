/*
 * Builds the chest-style menus for a bank and market: balances with deposit, withdraw and
 * transfer, a player directory, shops, timed auctions, two-player item trades and a collection
 * inbox, plus the commands that open them. Each screen is a fresh 54-slot inventory owned by a
 * Menu that maps slots to player actions. The click listener runs the chosen action one tick later
 * and turns any thrown exception into a red chat message, so checks throughout simply throw
 * IllegalArgumentException. Market state is read from bank snapshots and changed through
 * MarketLedger or bank transactions, while a repeating task settles auctions, expires trades and
 * redraws open market screens.
 */
package com.cydetec.simplebank.market;

import com.cydetec.simplebank.SimpleBankPlugin;
import com.cydetec.simplebank.data.BankDataManager;
import com.cydetec.simplebank.service.BankService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Serves as the event listener for menu clicks, drags, joins and quits, and as the executor and
 * tab completer for the commands whose names onCommand switches on.
 */
public final class CommerceGui implements Listener, CommandExecutor, TabCompleter {
    private final SimpleBankPlugin plugin;
    private final BankDataManager bank;
    private final BankService service;
    private final MarketLedger market;
    private final AmountInput input;
    /**
     * Cache of UUID to last known player name, loaded from the stored "names" section in the
     * constructor and updated by remember; name() checks it before any server lookup.
     */
    private final Map<UUID, String> names = new HashMap<>();
    /**
     * Persistent-data tag placed on an item only while an inbox delivery is in flight; claimMail
     * compares its value with the receipt stored on the mail entry.
     */
    private static final NamespacedKey RECEIPT = new NamespacedKey("simplebank", "mail_receipt");

    /**
     * Holder for every screen this class opens; a getHolder() instanceof Menu test is how the
     * listeners and refreshers recognise these inventories. A non-null refresh marks a market
     * screen for refreshMarkets, and tradeId marks a trade screen for refreshTrade.
     */
    private static final class Menu implements InventoryHolder {
        final UUID owner;
        /**
         * Assigned in menu() just after construction, because createInventory needs the holder
         * before the inventory exists.
         */
        Inventory inv;
        final Map<Integer, Consumer<Player>> actions = new HashMap<>();
        boolean queued;
        String tradeId;
        Consumer<Player> refresh;
        Menu(UUID owner) { this.owner = owner; }
        public Inventory getInventory() { return inv; }
    }

    /**
     * The ledger and input helper are built here, so each CommerceGui has its own pair sharing the
     * same bank data.
     */
    public CommerceGui(SimpleBankPlugin plugin, BankDataManager bank, BankService service) {
        this.plugin = plugin;
        this.bank = bank;
        this.service = service;
        this.market = new MarketLedger(bank);
        this.input = new AmountInput(plugin);
        var snap = bank.snapshot();
        // Keys that are not valid UUID strings are skipped rather than failing startup.
        for (var name : MarketLedger.keys(snap, "names")) {
            try { names.put(UUID.fromString(name), snap.getString("names." + name)); } catch (IllegalArgumentException ignored) {}
        }
        // Registers the input helper as a listener so its anvil and chat prompts receive the
        // events they need.
        Bukkit.getPluginManager().registerEvents(input, plugin);
        Bukkit.getOnlinePlayers().forEach(this::remember);
        // First run after 20 ticks and then every 600 ticks, which is 30 seconds at 20 ticks per
        // second. Settlement runs before trade expiry and the redraw, so open screens show
        // post-settlement state, and any exception is caught and logged as severe instead of
        // leaving the task.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            try {
                market.settle(System.currentTimeMillis());
                market.expireTrades(System.currentTimeMillis());
                refreshMarkets();
            } catch (Exception exception) {
                plugin.getLogger().severe("Market settlement stopped: " + exception);
            }
        }, 20L, 600L);
    }

    /**
     * Writes the name both to the cache and to the persisted "names" section, so offline players
     * stay searchable and named after a restart.
     */
    private void remember(Player player) {
        names.put(player.getUniqueId(), player.getName());
        bank.transaction(m -> { m.set("names." + player.getUniqueId(), player.getName()); return null; });
    }

    /**
     * Throws instead of returning a flag, so every caller aborts with the message that the click
     * handler or onCommand shows in red.
     */
    private void permission(Player player, String node) {
        if (!player.hasPermission(node)) throw new IllegalArgumentException("You do not have permission for this action");
    }

    /**
     * Translates '&' colour codes in the display name and in each lore line.
     */
    private static ItemStack icon(Material material, String name, String... lore) {
        var stack = new ItemStack(material);
        var meta = stack.getItemMeta();
        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
        meta.setLore(Arrays.stream(lore).map(l -> ChatColor.translateAlternateColorCodes('&', l)).toList());
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * The amount is forced to 1 on a copy, so identical items encode to the same text whatever the
     * stack size; counts are stored separately, and restocking relies on this when comparing the
     * held stack with the listing.
     */
    private static String encode(ItemStack stack) {
        var copy = stack.clone();
        copy.setAmount(1);
        return Base64.getEncoder().encodeToString(copy.serializeAsBytes());
    }

    private static ItemStack decode(String encoded) {
        return ItemStack.deserializeBytes(Base64.getDecoder().decode(encoded));
    }

    /**
     * Falls back from the cache to an online player, and then to the first eight characters of the
     * UUID string, e.g. "123e4567" for 123e4567-e89b-….
     */
    private String name(UUID id) {
        String known = names.get(id);
        if (known != null) return known;
        Player online = Bukkit.getPlayer(id);
        return online == null ? id.toString().substring(0, 8) : online.getName();
    }

    /**
     * Every screen passes through here, so the simplebank.use check applies to each menu. All 54
     * slots are filled with gray panes that have no action, and slots 49 and 53 always hold Back
     * and Close, which is why the pagination buttons use 45 and 52.
     */
    private Menu menu(Player player, String title) {
        permission(player, "simplebank.use");
        var menu = new Menu(player.getUniqueId());
        menu.inv = Bukkit.createInventory(menu, 54, title);
        for (int i = 0; i < 54; i++) menu.inv.setItem(i, icon(Material.GRAY_STAINED_GLASS_PANE, " "));
        button(menu, 49, Material.ARROW, "&eBack to bank", this::openMain);
        button(menu, 53, Material.BARRIER, "&cClose", HumanEntity::closeInventory);
        return menu;
    }

    /**
     * Sets the icon and the action together; a later call on the same slot replaces both.
     */
    private void button(Menu menu, int slot, Material material, String name, Consumer<Player> action, String... lore) {
        menu.inv.setItem(slot, icon(material, name, lore));
        menu.actions.put(slot, action);
    }

    /**
     * Displays a clone with the extra lines appended to its existing lore, so the stack passed in,
     * often a decoded ledger item, is not modified.
     */
    private void itemButton(Menu menu, int slot, ItemStack stack, Consumer<Player> action, String... suffix) {
        var shown = stack.clone();
        var meta = shown.getItemMeta();
        var lore = new ArrayList<String>(meta.hasLore() ? meta.getLore() : List.of());
        for (String line : suffix) lore.add(ChatColor.translateAlternateColorCodes('&', line));
        meta.setLore(lore);
        shown.setItemMeta(meta);
        menu.inv.setItem(slot, shown);
        menu.actions.put(slot, action);
    }

    /**
     * Maps a zero-based index onto a seven-wide grid inside the pane border, with rows starting at
     * 10, 19, 28 and 37. For example, index 9 gives 10 + 9 + 2 = 21 and index 27 gives 43, so 28
     * entries fill a page, matching the divide-by-28 paging used by the list screens.
     */
    private int slot(int index) { return 10 + (index / 7) * 9 + (index % 7); }

    public void openMain(Player player) {
        var menu = menu(player, "SimpleBank | Your Bank");
        menu.inv.setItem(4, icon(Material.GOLD_INGOT, "&6" + player.getName() + "'s balances",
                "&fWallet: " + Money.format(Money.cents(service.getWalletBalance(player))),
                "&fBank: " + Money.format(Money.cents(service.getBankBalance(player.getUniqueId()))),
                "&7Shops, bids and transfers use BANK money"));
        // Amounts are whole hundredths: the confirm action divides by 100.0, so the 10_000 preset
        // reaches the service as 100.0.
        button(menu, 20, Material.CHEST, "&aDeposit", p -> amount(p, "deposit", null, 10_000), "&7Move wallet money into your bank");
        button(menu, 22, Material.HOPPER, "&eWithdraw", p -> amount(p, "withdraw", null, 10_000), "&7Move bank money to your wallet");
        button(menu, 24, Material.PLAYER_HEAD, "&bPlayers & Transfers", p -> players(p, 0, ""), "&7Player name | transfer amount | item trade");
        button(menu, 29, Material.BARREL, "&aPlayer Shops", p -> shops(p, 0), "&7Browse sellers and current stock");
        button(menu, 31, Material.CLOCK, "&6Timed Auctions", p -> catalog(p, "auction", null, 0), "&7Bids reserved from your bank", "&7Outbid money returns automatically");
        button(menu, 33, Material.CHEST, "&dItem Trading", this::tradeOrPlayers, "&7Both players review and accept", "&7Any offer change clears both acceptances");
        button(menu, 38, Material.WRITABLE_BOOK, "&eMy Listings", p -> myListings(p, 0), "&7Create, restock or remove shop listings", "&7Auctions with bids cannot be cancelled");
        button(menu, 40, Material.ENDER_CHEST, "&aCollection Inbox", p -> inbox(p, 0), "&7Purchases, auction wins and returned items", "&7Items stay here until you have room");
        // The action is empty, so clicking only consumes the click; the icon exists for its lore.
        button(menu, 42, Material.BOOK, "&eHow It Works", p -> {}, "&fDeposit wallet money before shopping or bidding",
                "&fHold items to list or offer them", "&fReview quantity and total before confirming",
                "&fAuctions sell the entire listed stack", "&fShop prices are per item", "&fNo fees; seller receives the full price");
        // Shown only while the Airdrops plugin is enabled; the click runs that command as the
        // player.
        if (Bukkit.getPluginManager().isPluginEnabled("Airdrops")) {
            button(menu, 47, Material.AMETHYST_SHARD, "&dAirdrop Exchange", p -> p.performCommand("airdrops:adexchange"));
        }
        player.openInventory(menu.inv);
    }

    /**
     * The screen keeps no state: mode, target and preset live in closures, and each change reopens
     * the screen with a new preset. Any mode other than deposit or withdraw is treated as a
     * transfer to target and needs simplebank.transfer.
     */
    private void amount(Player player, String mode, UUID target, long preset) {
        String node = mode.equals("deposit") ? "simplebank.store" : mode.equals("withdraw") ? "simplebank.collect" : "simplebank.transfer";
        permission(player, node);
        var menu = menu(player, mode + " | Choose Amount");
        // The limit is the wallet for deposits and the bank balance for withdrawals and transfers;
        // it is shown for reference and only feeds the percentage buttons.
        long max = Money.cents(mode.equals("deposit") ? service.getWalletBalance(player) : service.getBankBalance(player.getUniqueId()));
        menu.inv.setItem(4, icon(Material.GOLD_INGOT, "&6" + mode + (target == null ? "" : " to " + name(target)),
                "&fAvailable: " + Money.format(max), "&fSelected: " + Money.format(preset)));
        button(menu, 11, Material.PAPER, "&eType custom amount",
                p -> input.anvil(p, "Enter money amount", Money.format(preset), text -> amount(p, mode, target, Money.parse(text))),
                "&7Optional text field");
        button(menu, 15, Material.OAK_SIGN, "&eEnter amount in chat",
                p -> input.chat(p, "Enter money amount", text -> amount(p, mode, target, Money.parse(text))),
                "&7Fallback for any client");
        // The percentage buttons land in slots 28, 30, 32 and 34. With integer division, a max of
        // 12_345 at 25% gives 3_086. The click clamps the value to the range 1 to Money.MAX, while
        // the lore shows the unclamped value, so 10% of a zero balance reads 0 but selects 1.
        int slot = 28;
        for (int pct : List.of(10, 25, 50, 100)) {
            long value = max * pct / 100;
            button(menu, slot, Material.GOLD_NUGGET, "&e" + pct + "%", p -> amount(p, mode, target, Math.min(Money.MAX, Math.max(1L, value))), "&f" + Money.format(value));
            slot += 2;
        }
        // Permission and range are rechecked at confirm time because the screen may have been open
        // a while. The result enum is shown green only for SUCCESS, with underscores turned into
        // spaces, and the player returns to the main screen either way.
        button(menu, 40, Material.LIME_DYE, "&aConfirm " + Money.format(preset), p -> {
            permission(p, node);
            if (preset < 1L || preset > Money.MAX) throw new IllegalArgumentException("Invalid amount");
            var result = mode.equals("deposit") ? service.storeAmount(p, preset / 100.0)
                    : mode.equals("withdraw") ? service.collectAmount(p, preset / 100.0)
                    : service.transferAmount(p, target, preset / 100.0);
            p.sendMessage((result == BankService.Result.SUCCESS ? ChatColor.GREEN : ChatColor.RED) + result.name().replace('_', ' '));
            openMain(p);
        }, "&7Uses " + (mode.equals("deposit") ? "wallet" : "bank") + " money", target == null ? "&7Your account" : "&7Recipient: " + name(target));
        player.openInventory(menu.inv);
    }

    /**
     * Merges stored names with online players in a set, so each UUID appears once. It then keeps
     * names containing the search text, ignoring case, and sorts them case-insensitively; an empty
     * search keeps everyone.
     */
    private List<UUID> players(String search) {
        var found = new HashSet<UUID>();
        for (var raw : MarketLedger.keys(bank.snapshot(), "names")) {
            try { found.add(UUID.fromString(raw)); } catch (Exception ignored) {}
        }
        Bukkit.getOnlinePlayers().forEach(p -> found.add(p.getUniqueId()));
        return found.stream()
                .filter(id -> name(id).toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)))
                .sorted(Comparator.comparing(this::name, String.CASE_INSENSITIVE_ORDER)).toList();
    }

    /**
     * Shows four players per page, one per row starting at slots 9, 18, 27 and 36, with buttons at
     * offsets 1, 3, 5 and 7. Nine players give maxPage (9 - 1) / 4 = 2, i.e. three pages; an empty
     * list gives (−1) / 4 = 0, so there is still one page.
     */
    private void players(Player player, int requested, String search) {
        var all = players(search).stream().filter(id -> !id.equals(player.getUniqueId())).toList();
        int maxPage = Math.max(0, (all.size() - 1) / 4);
        int page = Math.clamp(requested, 0, maxPage);
        var menu = menu(player, "Players | " + (page + 1) + "/" + (maxPage + 1));
        for (int i = 0; i < 4 && page * 4 + i < all.size(); i++) {
            UUID id = all.get(page * 4 + i);
            int base = 9 + i * 9;
            boolean online = Bukkit.getPlayer(id) != null;
            button(menu, base + 1, Material.PLAYER_HEAD, "&f" + name(id), p -> catalog(p, "shop", id, 0),
                    online ? "&aOnline" : "&7Offline", "&7Click for this player's shop");
            button(menu, base + 3, Material.PAPER, "&aTransfer to " + name(id), p -> amount(p, "transfer", id, 10_000), "&7Choose or type an amount", "&7Confirmation required");
            button(menu, base + 5, Material.CHEST, "&dTrade items", p -> invite(p, id), "&7Send an item-trade request", "&7Both players must be online");
            button(menu, base + 7, Material.BARREL, "&eVisit shop", p -> catalog(p, "shop", id, 0));
        }
        // Previous and Next pass the page without bounds; the clamp at the top of the next call
        // keeps it in range.
        button(menu, 45, Material.ARROW, "&ePrevious", p -> players(p, page - 1, search));
        button(menu, 52, Material.ARROW, "&eNext", p -> players(p, page + 1, search));
        // A chat search always restarts at page 0 with the new text.
        button(menu, 47, Material.OAK_SIGN, "&eSearch players", p -> input.chat(p, "Enter part of a player name", text -> players(p, 0, text)));
        player.openInventory(menu.inv);
    }

    /**
     * Sellers are the distinct owners of listings whose kind is "shop", sorted by name with
     * case-sensitive comparison. Setting refresh lets the timer and other players' purchases
     * redraw this screen in place.
     */
    private void shops(Player player, int requested) {
        var snap = bank.snapshot();
        var sellers = MarketLedger.keys(snap, "listings").stream()
                .filter(key -> "shop".equals(snap.getString("listings." + key + ".kind")))
                .map(key -> UUID.fromString(snap.getString("listings." + key + ".owner"))).distinct()
                .sorted(Comparator.comparing(this::name)).toList();
        int page = Math.clamp(requested, 0, Math.max(0, (sellers.size() - 1) / 28));
        var menu = menu(player, "Player Shops | " + (page + 1));
        menu.refresh = p -> shops(p, page);
        if (sellers.isEmpty()) menu.inv.setItem(22, icon(Material.BARREL, "&eNo published shops yet",
                "&7Create and CONFIRM a listing in My Listings", "&7New listings appear here automatically"));
        button(menu, 47, Material.CLOCK, "&aRefresh shops", p -> shops(p, page));
        for (int i = 0; i < 28 && page * 28 + i < sellers.size(); i++) {
            UUID seller = sellers.get(page * 28 + i);
            button(menu, slot(i), Material.PLAYER_HEAD, "&e" + name(seller) + "'s shop",
                    p -> catalog(p, "shop", seller, 0), "&7Browse items, prices and stock");
        }
        button(menu, 45, Material.ARROW, "&ePrevious", p -> shops(p, page - 1));
        button(menu, 52, Material.ARROW, "&eNext", p -> shops(p, page + 1));
        player.openInventory(menu.inv);
    }

    /**
     * Settles auctions before reading the snapshot, so the catalog reflects settlement done at
     * open time. A null seller means every owner of the given kind, and keys are sorted so paging
     * stays stable between redraws.
     */
    private void catalog(Player player, String kind, UUID seller, int requested) {
        permission(player, "simplebank.market");
        market.settle(System.currentTimeMillis());
        var snap = bank.snapshot();
        var listings = MarketLedger.keys(snap, "listings").stream()
                .filter(key -> kind.equals(snap.getString("listings." + key + ".kind"))
                        && (seller == null || seller.toString().equals(snap.getString("listings." + key + ".owner")))).sorted().toList();
        int page = Math.clamp(requested, 0, Math.max(0, (listings.size() - 1) / 28));
        var menu = menu(player, kind.equals("shop") ? name(seller) + "'s Shop | " + (page + 1) : "Auctions | " + (page + 1));
        menu.refresh = p -> catalog(p, kind, seller, page);
        if (listings.isEmpty()) menu.inv.setItem(22, icon(Material.BOOK, "&eNo published listings",
                "&7Create and CONFIRM a listing in My Listings", "&7Use Refresh to check again"));
        button(menu, 47, Material.CLOCK, "&aRefresh listings", p -> catalog(p, kind, seller, page));
        for (int i = 0; i < 28 && page * 28 + i < listings.size(); i++) {
            String key = listings.get(page * 28 + i);
            String path = "listings." + key;
            var stack = decode(snap.getString(path + ".item"));
            // A shop item opens the quantity screen at 1, and an auction item opens the bid screen
            // at the current minimum bid.
            itemButton(menu, slot(i), stack, p -> listing(p, key, kind.equals("shop") ? 1 : minimum(key)),
                    "&fSeller: " + name(UUID.fromString(snap.getString(path + ".owner"))),
                    "&fStock: " + snap.getInt(path + ".stock"),
                    "&6" + (kind.equals("shop") ? "Each: " : "Starting bid: ") + Money.format(snap.getLong(path + ".price")),
                    kind.equals("auction") ? "&eCurrent bid: " + Money.format(snap.getLong(path + ".bid"))
                            : "&7Click to select quantity",
                    kind.equals("auction") ? "&7Ends: " + Instant.ofEpochMilli(snap.getLong(path + ".end")) : "&7Paid from bank balance");
        }
        button(menu, 45, Material.ARROW, "&ePrevious", p -> catalog(p, kind, seller, page - 1));
        button(menu, 52, Material.ARROW, "&eNext", p -> catalog(p, kind, seller, page + 1));
        player.openInventory(menu.inv);
    }

    /**
     * With no bidder the minimum is the starting price; otherwise it is the bid plus 5% rounded
     * up, and at least 1. A bid of 1_000 gives 1_000 + 1_019 / 20 = 1_050, and a bid of 10 gives
     * 10 + 1 = 11.
     */
    private long minimum(String key) {
        var snap = bank.snapshot();
        String path = "listings." + key;
        return snap.getString(path + ".bidder") == null ? snap.getLong(path + ".price")
                : snap.getLong(path + ".bid") + Math.max(1, (snap.getLong(path + ".bid") + 19) / 20);
    }

    /**
     * Accepts one to four digits and then the range 1 to 2304, which is 36 stacks of 64; "0"
     * passes the pattern but fails the range.
     */
    private long quantity(String text) {
        if (text == null || !text.matches("[0-9]{1,4}")) throw new IllegalArgumentException("Enter a whole item quantity");
        long quantity = Long.parseLong(text);
        if (quantity < 1 || quantity > 2304) throw new IllegalArgumentException("Quantity must be 1-2304");
        return quantity;
    }

    /**
     * The value is an item quantity for shops and a bid for auctions. The revision is read when
     * the screen is drawn and passed to bid or buy, so the ledger receives the version the player
     * reviewed and not one read at click time.
     */
    private void listing(Player player, String key, long value) {
        var snap = bank.snapshot();
        String path = "listings." + key;
        if (!snap.contains(path)) throw new IllegalArgumentException("Listing ended or removed");
        boolean auction = "auction".equals(snap.getString(path + ".kind"));
        int revision = snap.getInt(path + ".revision");
        var menu = menu(player, auction ? "Review Auction Bid" : "Choose Purchase Quantity");
        // multiplyExact throws ArithmeticException on overflow, which the click handler reports
        // like any other error.
        itemButton(menu, 22, decode(snap.getString(path + ".item")), p -> {},
                "&fIn stock: " + snap.getInt(path + ".stock"), "&fSelected " + (auction ? "bid: " + Money.format(value) : "quantity: " + value),
                "&6Total: " + Money.format(auction ? value : Math.multiplyExact(value, snap.getLong(path + ".price"))),
                auction ? "&7Bid buys the entire listed stack" : "&7Unit price: " + Money.format(snap.getLong(path + ".price")));
        button(menu, 11, Material.PAPER, "&eType " + (auction ? "bid" : "quantity"), p -> input.anvil(p,
                "Enter " + (auction ? "bid" : "quantity"), auction ? Money.format(value) : Long.toString(value),
                text -> listing(p, key, auction ? Money.parse(text) : quantity(text))));
        button(menu, 15, Material.OAK_SIGN, "&eEnter in chat", p -> input.chat(p, "Enter " + (auction ? "bid" : "quantity"),
                text -> listing(p, key, auction ? Money.parse(text) : quantity(text))));
        if (!auction) {
            // Minus stops at 1, and Plus stops at the stock read when this screen was drawn.
            button(menu, 29, Material.RED_DYE, "&cMinus one", p -> listing(p, key, Math.max(1, value - 1)));
            button(menu, 33, Material.LIME_DYE, "&aPlus one", p -> listing(p, key, Math.min(snap.getInt(path + ".stock"), value + 1)));
        } else {
            button(menu, 31, Material.GOLD_INGOT, "&eMinimum bid", p -> listing(p, key, minimum(key)), "&f" + Money.format(minimum(key)));
        }
        button(menu, 40, Material.LIME_DYE, auction ? "&aConfirm reserved bid" : "&aConfirm purchase", p -> {
            permission(p, "simplebank.market");
            if (auction) market.bid(p.getUniqueId(), key, value, revision, System.currentTimeMillis());
            else market.buy(p.getUniqueId(), key, Math.toIntExact(value), revision);
            p.sendMessage(ChatColor.GREEN + (auction ? "Bid placed; bank funds reserved. Outbid funds refund automatically." : "Purchased! Collect your items from the bank inbox."));
            openMain(p);
            // Redraws other open market screens so they show the new stock or bid.
            refreshMarkets();
        }, "&7Rechecks stock, price and bank funds");
        player.openInventory(menu.inv);
    }

    /**
     * Lists every listing the player owns, shops and auctions alike, in key order. The two create
     * buttons read the held stack at click time and start with a price of 10_000 and a duration of
     * 24 hours.
     */
    private void myListings(Player player, int requested) {
        permission(player, "simplebank.market");
        var snap = bank.snapshot();
        var mine = MarketLedger.keys(snap, "listings").stream()
                .filter(key -> player.getUniqueId().toString().equals(snap.getString("listings." + key + ".owner"))).sorted().toList();
        int page = Math.clamp(requested, 0, Math.max(0, (mine.size() - 1) / 28));
        var menu = menu(player, "My Listings | " + (page + 1));
        for (int i = 0; i < 28 && page * 28 + i < mine.size(); i++) {
            String key = mine.get(page * 28 + i);
            String path = "listings." + key;
            itemButton(menu, slot(i), decode(snap.getString(path + ".item")), p -> manage(p, key),
                    "&f" + snap.getString(path + ".kind") + " | Stock: " + snap.getInt(path + ".stock"),
                    "&6Price: " + Money.format(snap.getLong(path + ".price")), "&7Click to manage");
        }
        button(menu, 2, Material.BARREL, "&aList held stack in shop", p -> create(p, "shop", held(p), 10_000, 24));
        button(menu, 6, Material.CLOCK, "&6Auction held stack", p -> create(p, "auction", held(p), 10_000, 24));
        button(menu, 45, Material.ARROW, "&ePrevious", p -> myListings(p, page - 1));
        button(menu, 52, Material.ARROW, "&eNext", p -> myListings(p, page + 1));
        player.openInventory(menu.inv);
    }

    /**
     * Returns a clone, so later changes to the hand do not alter the stack kept in menu closures;
     * an empty hand throws.
     */
    private ItemStack held(Player player) {
        var stack = player.getInventory().getItemInMainHand();
        if (stack.getType().isAir() || stack.getAmount() < 1) throw new IllegalArgumentException("Hold the item stack you want to offer");
        return stack.clone();
    }

    /**
     * Re-reads the hand and requires it to equal the stack previewed earlier, which compares type,
     * meta and amount. The ledger draft is recorded before the hand is cleared, and the player's
     * data is saved right after.
     */
    private String handoff(Player player, ItemStack expected, String reason) {
        var current = held(player);
        if (!current.equals(expected)) throw new IllegalArgumentException("Held item changed; reopen the listing");
        String id = market.draft(player.getUniqueId(), encode(current), current.getAmount(), reason);
        player.getInventory().setItemInMainHand(null);
        player.saveData();
        return id;
    }

    /**
     * Price and hours are carried through each rebuild the same way as in amount().
     */
    private void create(Player player, String kind, ItemStack item, long price, int hours) {
        var menu = menu(player, "Create " + kind + " listing");
        itemButton(menu, 22, item, p -> {}, "&fQuantity: " + item.getAmount(),
                "&6" + (kind.equals("shop") ? "Per item: " : "Starting bid for whole stack: ") + Money.format(price),
                "&7Items held securely when you confirm");
        button(menu, 11, Material.PAPER, "&eType price", p -> input.anvil(p, "Set listing price", Money.format(price),
                text -> create(p, kind, item, Money.parse(text), hours)));
        button(menu, 15, Material.OAK_SIGN, "&ePrice in chat", p -> input.chat(p, "Enter price", text -> create(p, kind, item, Money.parse(text), hours)));
        // The duration cycles 1, 6, 24, 48 and back to 1; any other value restarts at 1.
        if (kind.equals("auction")) button(menu, 31, Material.CLOCK, "&eDuration: " + hours + " hours",
                p -> create(p, kind, item, price, hours == 1 ? 6 : hours == 6 ? 24 : hours == 24 ? 48 : 1), "&7Click: 1 / 6 / 24 / 48 hours");
        button(menu, 40, Material.LIME_DYE, "&aConfirm listing", p -> {
            permission(p, "simplebank.market");
            var snap = bank.snapshot();
            // The cap of 30 counts listings of both kinds owned by the player, using a fresh
            // snapshot.
            if (MarketLedger.keys(snap, "listings").stream().filter(key -> p.getUniqueId().toString().equals(snap.getString("listings." + key + ".owner"))).count() >= 30) {
                throw new IllegalArgumentException("Maximum 30 listings");
            }
            String draft = handoff(p, item, "create " + kind);
            // Hours become milliseconds here: 24 gives 24 × 3_600_000 = 86_400_000.
            market.publish(p.getUniqueId(), draft, kind, price, hours * 60L * 60L * 1000L, System.currentTimeMillis());
            p.sendMessage(ChatColor.GREEN + "Your " + kind + " listing is now published.");
            myListings(p, 0);
            refreshMarkets();
        });
        player.openInventory(menu.inv);
    }

    /**
     * Only the owner may open this screen; the restock button appears only for shop listings.
     */
    private void manage(Player player, String key) {
        var snap = bank.snapshot();
        String path = "listings." + key;
        if (!player.getUniqueId().toString().equals(snap.getString(path + ".owner"))) throw new IllegalArgumentException("Not your listing");
        var menu = menu(player, "Manage Listing");
        itemButton(menu, 22, decode(snap.getString(path + ".item")), p -> {}, "&fStock: " + snap.getInt(path + ".stock"));
        if ("shop".equals(snap.getString(path + ".kind"))) {
            button(menu, 29, Material.HOPPER, "&aRestock with held stack", p -> {
                permission(p, "simplebank.market");
                var held = held(p);
                // Because encode() normalises the amount to 1, any count of an identical item
                // matches the listing's stored item.
                if (!encode(held).equals(snap.getString(path + ".item"))) throw new IllegalArgumentException("Held items must match the listing exactly");
                // 36 × 64 = 2304. For example, a stock of 2_300 plus 8 held items is rejected.
                if (snap.getInt(path + ".stock") + held.getAmount() > 36 * 64) throw new IllegalArgumentException("Stock limit is 2304");
                // Compares the revision against a fresh snapshot, so a listing that changed after
                // this screen opened is refused before the item leaves the player's hand.
                if (bank.snapshot().getInt(path + ".revision") != snap.getInt(path + ".revision")) throw new IllegalArgumentException("Listing changed; reopen it");
                String draft = handoff(p, held, "restock " + key);
                market.restock(p.getUniqueId(), key, draft, snap.getInt(path + ".revision"));
                myListings(p, 0);
                refreshMarkets();
            }, "&7Consumes your held matching stack");
        }
        button(menu, 33, Material.RED_DYE, "&cRemove listing / return stock", p -> {
            permission(p, "simplebank.market");
            market.cancelListing(p.getUniqueId(), key);
            p.sendMessage(ChatColor.YELLOW + "Stock returned to collection inbox.");
            myListings(p, 0);
            refreshMarkets();
        }, "&7Auctions with bids cannot be cancelled");
        player.openInventory(menu.inv);
    }

    /**
     * Entries are read from mail.<uuid>; each click delivers one stack and then redraws the same
     * page.
     */
    private void inbox(Player player, int requested) {
        var snap = bank.snapshot();
        String root = "mail." + player.getUniqueId();
        var keys = new ArrayList<>(MarketLedger.keys(snap, root));
        int page = Math.clamp(requested, 0, Math.max(0, (keys.size() - 1) / 28));
        var menu = menu(player, "Collection Inbox | " + (page + 1));
        for (int i = 0; i < 28 && page * 28 + i < keys.size(); i++) {
            String key = keys.get(page * 28 + i);
            String path = root + "." + key;
            itemButton(menu, slot(i), decode(snap.getString(path + ".item")), p -> {
                claimMail(p, key);
                inbox(p, page);
            }, "&fWaiting: " + snap.getInt(path + ".count"), "&7" + snap.getString(path + ".reason"),
                    "&aClick to collect one stack", "&7Free an inventory slot first");
        }
        button(menu, 45, Material.ARROW, "&ePrevious", p -> inbox(p, page - 1));
        button(menu, 52, Material.ARROW, "&eNext", p -> inbox(p, page + 1));
        player.openInventory(menu.inv);
    }

    /**
     * Subtracts the delivered amount and removes the entry once nothing remains. Otherwise it
     * clears receipt and issued so the next claim starts fresh; for example, a count of 100 with
     * 64 delivered keeps 36.
     */
    private void finishMail(String path, int amount) {
        bank.transaction(mutable -> {
            int remaining = mutable.getInt(path + ".count") - amount;
            if (remaining <= 0) mutable.set(path, null);
            else {
                mutable.set(path + ".count", remaining);
                mutable.set(path + ".receipt", null);
                mutable.set(path + ".issued", null);
            }
            return null;
        });
    }

    /**
     * Delivers in a fixed order: record receipt and issued, place the tagged item, save, reduce
     * the count, then strip the tag and save again. If the sequence stops after the item is
     * placed, the stored receipt lets a later claim find the tagged stack and finish with the
     * issued amount.
     */
    private void claimMail(Player player, String key) {
        String path = "mail." + player.getUniqueId() + "." + key;
        var snap = bank.snapshot();
        if (!snap.contains(path)) return;
        // A pending receipt means a previous delivery was interrupted; settle it only if the tagged stack is present.
        String receipt = snap.getString(path + ".receipt");
        if (receipt != null) {
            for (var existing : player.getInventory().getContents()) {
                if (existing != null && existing.hasItemMeta() && receipt.equals(existing.getItemMeta().getPersistentDataContainer().get(RECEIPT, PersistentDataType.STRING))) {
                    // Completes the interrupted delivery using the amount recorded when it
                    // started, not the current stack size.
                    finishMail(path, snap.getInt(path + ".issued"));
                    return;
                }
            }
            throw new IllegalArgumentException("This delivery needs admin review; its record is preserved");
        }
        // firstEmpty returns −1 when no slot is free, and the mail stays untouched in that case.
        int slot = player.getInventory().firstEmpty();
        if (slot < 0) throw new IllegalArgumentException("Free one inventory slot; items remain in your inbox");
        var item = decode(snap.getString(path + ".item"));
        // Delivers at most one stack: a count of 100 of an item with a stack size of 64 gives 64,
        // leaving 36 for later.
        int amount = Math.min(item.getMaxStackSize(), snap.getInt(path + ".count"));
        item.setAmount(amount);
        String marker = UUID.randomUUID().toString();
        var meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(RECEIPT, PersistentDataType.STRING, marker);
        item.setItemMeta(meta);
        bank.transaction(mutable -> {
            mutable.set(path + ".receipt", marker);
            mutable.set(path + ".issued", amount);
            return null;
        });
        player.getInventory().setItem(slot, item);
        player.saveData();
        finishMail(path, amount);
        // Removing the tag after the count is settled lets the delivered items stack with ordinary
        // copies of the same item.
        var clean = item.getItemMeta();
        clean.getPersistentDataContainer().remove(RECEIPT);
        item.setItemMeta(clean);
        player.getInventory().setItem(slot, item);
        player.saveData();
    }

    /**
     * Both players need simplebank.trade and the partner must be online; the inviter is then taken
     * straight to the trade screen.
     */
    private void invite(Player player, UUID partner) {
        permission(player, "simplebank.trade");
        Player target = Bukkit.getPlayer(partner);
        if (target == null || !target.hasPermission("simplebank.trade")) throw new IllegalArgumentException("Player is offline or cannot trade");
        String trade = market.invite(player.getUniqueId(), partner, System.currentTimeMillis());
        target.sendMessage(ChatColor.GOLD + player.getName() + " invited you to trade. Open /banktrade to accept.");
        player.sendMessage(ChatColor.GREEN + "Trade request sent. Items stay yours until you add them.");
        trade(player, trade);
    }

    /**
     * Opens the player's current trade if the ledger reports one, otherwise the player directory
     * so a partner can be picked.
     */
    private void tradeOrPlayers(Player player) {
        String existing = market.tradeFor(player.getUniqueId());
        if (existing == null) players(player, 0, "");
        else trade(player, existing);
    }

    /**
     * Side "a" and side "b" come from the stored trade, and the viewer is mapped to mine or
     * theirs. A trade that no longer exists sends the viewer to the main screen, which
     * refreshTrade relies on after completion or cancellation.
     */
    private void trade(Player player, String id) {
        permission(player, "simplebank.trade");
        var snap = bank.snapshot();
        String path = "trades." + id;
        if (!snap.contains(path)) { openMain(player); return; }
        String first = snap.getString(path + ".a"); String second = snap.getString(path + ".b");
        boolean isFirst = player.getUniqueId().toString().equals(first);
        if (!isFirst && !player.getUniqueId().toString().equals(second)) throw new IllegalArgumentException("Not your trade");
        String mine = isFirst ? "a" : "b"; String theirs = isFirst ? "b" : "a";
        int revision = snap.getInt(path + ".revision");
        var menu = menu(player, "Trade with " + name(UUID.fromString(isFirst ? second : first)));
        menu.tradeId = id;
        // Before the invitation is accepted, only side "b" gets the accept button; side "a" sees a
        // waiting clock.
        if (!snap.getBoolean(path + ".active")) {
            if (!isFirst) button(menu, 22, Material.LIME_DYE, "&aAccept trade invitation", p -> {
                market.acceptInvite(p.getUniqueId(), id, System.currentTimeMillis());
                refreshTrade(id);
            });
            else menu.inv.setItem(22, icon(Material.CLOCK, "&eWaiting for invitation acceptance"));
        } else {
            menu.inv.setItem(3, icon(Material.CHEST, "&aYour offer", snap.getBoolean(path + ".accepted." + mine) ? "&aAccepted" : "&eNot accepted"));
            menu.inv.setItem(5, icon(Material.CHEST, "&bTheir offer", snap.getBoolean(path + ".accepted." + theirs) ? "&aAccepted" : "&eNot accepted"));
            for (String side : List.of(mine, theirs)) {
                int index = 0;
                for (String itemKey : MarketLedger.keys(snap, path + ".items." + side)) {
                    String itemPath = path + ".items." + side + "." + itemKey;
                    // Each side has a three-wide grid, own items starting at 10 and partner items
                    // four columns right. Index 4 gives 10 + 9 + 1 = 20 for own items and 24 for
                    // the partner's, and nine items fill three rows.
                    int slot = 10 + index / 3 * 9 + index % 3 + (side.equals(mine) ? 0 : 4);
                    // The stored item has an amount of 1, so the escrowed count is applied for
                    // display.
                    var shown = decode(snap.getString(itemPath + ".item")); shown.setAmount(snap.getInt(itemPath + ".count"));
                    itemButton(menu, slot, shown, p -> {}, "&7Escrowed; cancel to return"); index++;
                }
            }
            button(menu, 38, Material.HOPPER, "&eAdd held stack", p -> {
                permission(p, "simplebank.trade");
                // Rechecks on a fresh snapshot that the trade is active, not past its end time,
                // and below nine stacks for this side before taking the held item.
                var current = bank.snapshot(); if (!current.getBoolean(path + ".active") || current.getLong(path + ".end") <= System.currentTimeMillis() || MarketLedger.keys(current, path + ".items." + mine).size() >= 9) {
                    throw new IllegalArgumentException("Trade expired or nine-stack limit reached");
                }
                String draft = handoff(p, held(p), "trade " + id); market.addTrade(p.getUniqueId(), id, draft); refreshTrade(id);
            }, "&7Any addition resets both acceptances");
            button(menu, 40, Material.LIME_DYE, "&aAccept displayed offer", p -> {
                permission(p, "simplebank.trade");
                // Passes the revision read when this screen was drawn; a true result means the
                // trade completed, and then both players are told.
                if (market.acceptTrade(p.getUniqueId(), id, revision, System.currentTimeMillis())) {
                    p.sendMessage(ChatColor.GREEN + "Trade complete! Collect items in the bank inbox.");
                    Player partnerPlayer = Bukkit.getPlayer(UUID.fromString(isFirst ? second : first));
                    if (partnerPlayer != null) partnerPlayer.sendMessage(ChatColor.GREEN + "Trade complete! Collect items in the bank inbox.");
                    openMain(p); refreshTrade(id);
                } else refreshTrade(id);
            }, "&7Both players must accept this exact revision");
        }
        // Cancel is offered both before and after the invitation is accepted.
        button(menu, 42, Material.RED_DYE, "&cCancel trade", p -> {
            market.cancelTrade(p.getUniqueId(), id); openMain(p); refreshTrade(id);
        }, "&7Both offers return to their owners' inboxes");
        button(menu, 47, Material.CLOCK, "&eRefresh offers", p -> trade(p, id), "&7Trades expire after five minutes", "&7Leaving server cancels the trade");
        player.openInventory(menu.inv);
    }

    /**
     * Reopens each open market screen through its stored refresh, skipping menus with an action
     * pending. Failures are logged per player so one broken screen does not stop the others.
     */
    private void refreshMarkets() {
        for (Player openPlayer : Bukkit.getOnlinePlayers()) {
            if (openPlayer.getOpenInventory().getTopInventory().getHolder() instanceof Menu currentMenu
                    && currentMenu.refresh != null && !currentMenu.queued) {
                try { currentMenu.refresh.accept(openPlayer); }
                catch (Exception exception) {
                    plugin.getLogger().warning("Market refresh failed for " + openPlayer.getUniqueId() + ": " + exception.getMessage());
                }
            }
        }
    }

    /**
     * Reopens the trade screen for every online player viewing this trade, which normally means
     * both participants.
     */
    private void refreshTrade(String id) {
        for (Player open : Bukkit.getOnlinePlayers()) {
            // As in refreshMarkets, a menu with an action pending is skipped.
            if (open.getOpenInventory().getTopInventory().getHolder() instanceof Menu currentMenu && id.equals(currentMenu.tradeId) && !currentMenu.queued) trade(open, id);
        }
    }

    @EventHandler
    public void click(InventoryClickEvent event) {
        // Every click is cancelled while a Menu is the top inventory, including clicks in the
        // player's own inventory, so no item can move in or out.
        if (!(event.getView().getTopInventory().getHolder() instanceof Menu menu)) return;
        event.setCancelled(true);
        // Only the player the menu was built for can trigger actions, and only with a plain left
        // click.
        if (!(event.getWhoClicked() instanceof Player player) || !menu.owner.equals(player.getUniqueId()) || menu.queued) return;
        if (!event.isLeftClick() || event.isShiftClick()) return;
        // Actions are keyed by top-inventory slot numbers, so raw slots from 54 up, which belong
        // to the player's inventory, never match.
        Consumer<Player> action = menu.actions.get(event.getRawSlot()); if (action == null) return;
        // The queued flag blocks a second action from the same menu until the scheduled one
        // runs, which stops double-submits from fast clicks. It is cleared as the action starts,
        // so the action's own refresh redraws this menu.
        menu.queued = true;
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                // Skips the action if the player left or switched screens during the one-tick
                // delay; permission is checked again before running.
                if (!player.isOnline() || player.getOpenInventory().getTopInventory().getHolder() != menu) return;
                permission(player, "simplebank.use"); menu.queued = false; action.accept(player);
            } catch (Exception exception) {
                player.sendMessage(ChatColor.RED + exception.getMessage());
                plugin.getLogger().warning("Bank action stopped for " + player.getUniqueId() + ": " + exception);
            } finally { menu.queued = false; }
        });
    }

    /**
     * Drags are cancelled for the same reason as clicks, since a drag can place items into the
     * menu.
     */
    @EventHandler public void drag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof Menu) event.setCancelled(true);
    }

    /**
     * Keeps the stored name current for each joining player.
     */
    @EventHandler public void join(PlayerJoinEvent event) { remember(event.getPlayer()); }

    /**
     * Cancels the leaving player's trade, matching the "leaving server cancels the trade" lore.
     */
    @EventHandler public void quit(PlayerQuitEvent event) {
        String trade = market.tradeFor(event.getPlayer().getUniqueId());
        if (trade != null) market.cancelTrade(event.getPlayer().getUniqueId(), trade);
    }

    /**
     * Cancels every stored trade in the name of its "a" player, closes any open menus of this
     * class, then saves the bank data.
     */
    public void close() {
        var snap = bank.snapshot();
        for (String trade : MarketLedger.keys(snap, "trades")) {
            market.cancelTrade(UUID.fromString(snap.getString("trades." + trade + ".a")), trade);
        }
        Bukkit.getOnlinePlayers().forEach(player -> {
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof Menu) player.closeInventory();
        });
        bank.save();
    }

    /**
     * Console senders get a notice only. "bankshop" opens the shop list, "mine" opens the player's
     * own listings, and any other argument opens the first known player whose name matches
     * ignoring case. "banktrade" with a name needs an exact online name. Any other command name
     * opens the main screen.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        try {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("Open these menus in game. Review journal files from the server backup if needed.");
                return true;
            }
            permission(player, "simplebank.use");
            switch (command.getName().toLowerCase(Locale.ROOT)) {
                case "bankshop" -> {
                    if (args.length == 0) shops(player, 0);
                    else if (args[0].equalsIgnoreCase("mine")) myListings(player, 0);
                    else catalog(player, "shop", players("").stream()
                            .filter(id -> name(id).equalsIgnoreCase(args[0])).findFirst()
                            .orElseThrow(() -> new IllegalArgumentException("Unknown player")), 0);
                }
                case "bankauction" -> catalog(player, "auction", null, 0);
                case "banktrade" -> {
                    if (args.length == 0) tradeOrPlayers(player);
                    else {
                        Player target = Bukkit.getPlayerExact(args[0]);
                        if (target == null) throw new IllegalArgumentException("Player must be online");
                        invite(player, target.getUniqueId());
                    }
                }
                case "bankinbox" -> inbox(player, 0);
                default -> openMain(player);
            }
        } catch (Exception exception) {
            sender.sendMessage(ChatColor.RED + exception.getMessage());
        }
        return true;
    }

    /**
     * Completes only the first argument, with online player names starting with the typed text
     * ignoring case; later arguments get no suggestions.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return args.length == 1 ? Bukkit.getOnlinePlayers().stream().map(Player::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT))).toList() : List.of();
    }
}
