/*
 * Moves money between a player's Vault economy wallet and a bank balance kept in BankDataManager,
 * and between two players' bank balances. The percentage entry points work out an amount from the
 * relevant balance and pass it to the amount methods. Those convert it to whole cents with Money,
 * check limits and funds, and change bank data inside data.transaction callbacks. Wallet moves go
 * through bridge, which writes a review record before touching either side and clears it once the
 * economy call has been handled. Outcomes are returned as Result values instead of thrown
 * exceptions.
 */
package com.cydetec.simplebank.service;

import com.cydetec.simplebank.data.BankDataManager;
import com.cydetec.simplebank.market.Money;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class BankService {

    public enum Result {
        SUCCESS,
        NO_WALLET_MONEY,
        NO_BANK_MONEY,
        AMOUNT_TOO_SMALL,
        ECONOMY_ERROR,
        INVALID_TARGET
    }

    private final JavaPlugin plugin;
    private final Economy economy;
    private final BankDataManager data;

    public BankService(JavaPlugin plugin, Economy economy, BankDataManager data) {
        this.plugin = plugin;
        this.economy = economy;
        this.data = data;
    }

    public double getBankBalance(UUID uuid) {
        return data.getBalance(uuid);
    }

    public double getWalletBalance(OfflinePlayer player) {
        // A null player, a non-finite balance and a negative balance all read as 0, so the cent
        // comparisons in bridge always get a usable number.
        double balance = player == null ? 0D : economy.getBalance(player);
        if (!Double.isFinite(balance)) {
            return 0D;
        }
        return Math.max(0D, balance);
    }

    /**
     * The percent is clamped to 0–100 and the product is cut toward zero at two decimals; for
     * example, 10.05 at 33% is 3.3165, which becomes 3.31.
     */
    public double calculatePercentage(double amount, int percent) {
        return BigDecimal.valueOf(amount)
                .multiply(BigDecimal.valueOf(Math.clamp(percent, 0, 100)))
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.DOWN)
                .doubleValue();
    }

    public Result store(Player player, int percent, boolean max) {
        // When max is set, 100 replaces the given percent, so the whole balance is used.
        double amount = calculatePercentage(getWalletBalance(player), max ? 100 : percent);
        return storeAmount(player, amount);
    }

    public Result collect(Player player, int percent, boolean max) {
        double amount = calculatePercentage(getBankBalance(player.getUniqueId()), max ? 100 : percent);
        return collectAmount(player, amount);
    }

    public Result transfer(Player sender, UUID receiver, int percent, boolean max) {
        double amount = calculatePercentage(getBankBalance(sender.getUniqueId()), max ? 100 : percent);
        return transferAmount(sender, receiver, amount);
    }

    public Result transferAmount(Player sender, UUID receiver, double requested) {
        if (sender == null || receiver == null || sender.getUniqueId().equals(receiver)) {
            return Result.INVALID_TARGET;
        }
        try {
            long amount = Money.cents(requested);
            // Amounts below one cent or above Money.MAX cents are rejected under the same
            // result.
            if (amount < 1 || amount > Money.MAX) return Result.AMOUNT_TOO_SMALL;
            // The funds check runs before the transaction opens; the debit and the credit are then
            // applied together in one callback.
            if (Money.cents(getBankBalance(sender.getUniqueId())) < amount) return Result.NO_BANK_MONEY;
            data.transaction(configuration -> {
                Money.add(configuration, sender.getUniqueId(), -amount);
                Money.add(configuration, receiver, amount);
                return null;
            });
            return Result.SUCCESS;
        } catch (Exception e) {
            plugin.getLogger().severe("Bank transfer stopped: " + e);
            return Result.ECONOMY_ERROR;
        }
    }

    public Result storeAmount(Player player, double requested) {
        return bridge(player, requested, true);
    }

    public Result collectAmount(Player player, double requested) {
        return bridge(player, requested, false);
    }

    /**
     * When storing, the bank is credited only after the wallet withdrawal succeeds. When
     * collecting, the bank is debited in the same transaction that writes the review record, so a
     * failed deposit can be refunded.
     */
    private Result bridge(Player player, double requested, boolean store) {
        if (player == null) return Result.ECONOMY_ERROR;
        UUID uuid = player.getUniqueId();
        String reviewPath = "wallet-review." + uuid;
        long amount;
        try {
            amount = Money.cents(requested);
        } catch (Exception invalid) {
            return Result.AMOUNT_TOO_SMALL;
        }
        if (amount < 1 || amount > Money.MAX) return Result.AMOUNT_TOO_SMALL;
        // A record still present from an earlier call blocks any further wallet move for this
        // player until it is removed.
        if (data.snapshot().contains(reviewPath)) {
            player.sendMessage(ChatColor.RED + "A previous wallet operation needs bank admin review.");
            return Result.ECONOMY_ERROR;
        }
        if (store && Money.cents(getWalletBalance(player)) < amount) return Result.NO_WALLET_MONEY;
        if (!store && Money.cents(getBankBalance(uuid)) < amount) return Result.NO_BANK_MONEY;

        // The economy call gets the amount rebuilt from its formatted cents, the same value that
        // is written to the review record.
        double visibleAmount = Double.parseDouble(Money.format(amount));
        try {
            // Persist an unambiguous recovery intent before wallet and bank state mutate.
            data.transaction(configuration -> {
                configuration.set(reviewPath + ".direction", store ? "wallet-to-bank" : "bank-to-wallet");
                configuration.set(reviewPath + ".amount", visibleAmount);
                configuration.set(reviewPath + ".time", Instant.now().toString());
                if (!store) Money.add(configuration, uuid, -amount);
                return null;
            });
            EconomyResponse response = store
                    ? economy.withdrawPlayer(player, visibleAmount)
                    : economy.depositPlayer(player, visibleAmount);
            // A null response is raised as an exception, so it ends in the catch block and leaves
            // the review record in place.
            if (response == null) throw new IllegalStateException("Missing economy response");
            if (!response.transactionSuccess()) {
                // On a declined economy call, a collect gives the debited cents back and the
                // record is cleared.
                data.transaction(configuration -> {
                    if (!store) Money.add(configuration, uuid, amount);
                    configuration.set(reviewPath, null);
                    return null;
                });
                return Result.ECONOMY_ERROR;
            }
            // On success, a store credits the bank only at this point.
            data.transaction(configuration -> {
                if (store) Money.add(configuration, uuid, amount);
                configuration.set(reviewPath, null);
                return null;
            });
            return Result.SUCCESS;
        } catch (Exception e) {
            // The catch does not clear the review record, so wallet-review.<uuid> stays in place
            // and blocks later bridge calls.
            plugin.getLogger().severe("Wallet bridge requires review for " + uuid + ": " + e);
            return Result.ECONOMY_ERROR;
        }
    }

    /**
     * If the server knows no name for the UUID, the UUID string is returned instead.
     */
    public String getName(UUID uuid) {
        if (uuid == null) return "Unknown";
        String name = Bukkit.getOfflinePlayer(uuid).getName();
        return name == null ? uuid.toString() : name;
    }
}
