/*
 * Converts between typed amounts, stored double balances and whole cents in a long, and applies
 * balance changes that may not go negative or overflow.
 */
package com.cydetec.simplebank.market;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

public final class Money {
    /**
     * In cents: 1,000,000,000.00.
     */
    public static final long MAX = 100_000_000_000L;
    private Money() {}

    public static long parse(String raw) {
        // Up to twelve digits with an optional one or two decimals and no sign: "12.5" becomes
        // 1250 cents.
        if (raw == null || !raw.trim().matches("[0-9]{1,12}(\\.[0-9]{1,2})?")) throw new IllegalArgumentException("Enter a positive amount with at most two decimal places");
        long cents = new BigDecimal(raw.trim()).movePointRight(2).longValueExact();
        // Twelve digits can exceed MAX, so the range is checked after parsing.
        if (cents < 1 || cents > MAX) throw new IllegalArgumentException("Amount outside allowed range");
        return cents;
    }
    public static long cents(double value) {
        if (!Double.isFinite(value) || value < 0) throw new IllegalArgumentException("Invalid money");
        // Fractions of a cent are truncated: 12.345 becomes 1234.
        return BigDecimal.valueOf(value).movePointRight(2).setScale(0, RoundingMode.DOWN).longValueExact();
    }
    public static String format(long cents) { return BigDecimal.valueOf(cents, 2).toPlainString(); }
    public static long balance(YamlConfiguration data, UUID player) { return cents(data.getDouble("balances." + player)); }
    public static void add(YamlConfiguration data, UUID player, long delta) {
        long next = Math.addExact(balance(data, player), delta);
        if (next < 0) throw new IllegalArgumentException("Not enough bank money");
        data.set("balances." + player, BigDecimal.valueOf(next, 2).doubleValue());
    }
}
