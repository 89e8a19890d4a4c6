// Stand-in for an economy plugin behind Vault (not a real one): one wallet balance per player, kept in memory.
package standin;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps balances in a map keyed by player UUID, with a missing player reading as zero; withdraw
 * and deposit refuse negative amounts, withdraw refuses more than the balance, and sums go through
 * BigDecimal before turning back into double.
 */
public class WalletEconomy implements Economy {
    /** Stand-in for the Vault plugin itself: present and enabled, doing nothing of its own. */
    public static final class Vault extends JavaPlugin {}

    private final Map<UUID, Double> wallets = new ConcurrentHashMap<>();

    public void setBalance(UUID player, double amount) { wallets.put(player, amount); }

    @Override public String getName() { return "Wallet"; }
    @Override public double getBalance(OfflinePlayer player) { return wallets.getOrDefault(player.getUniqueId(), 0D); }

    @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot withdraw negative funds");
        if (balance < amount) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Insufficient funds");
        double next = BigDecimal.valueOf(balance).subtract(BigDecimal.valueOf(amount)).doubleValue();
        wallets.put(player.getUniqueId(), next);
        return new EconomyResponse(amount, next, ResponseType.SUCCESS, null);
    }

    @Override public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot deposit negative funds");
        double next = BigDecimal.valueOf(balance).add(BigDecimal.valueOf(amount)).doubleValue();
        wallets.put(player.getUniqueId(), next);
        return new EconomyResponse(amount, next, ResponseType.SUCCESS, null);
    }
}
