/*
 * Drives whole bank scenarios as scripted lines on a StandInServer: join, set a wallet, run a
 * command, click a slot, type or chat, then search the collected output for messages and menu
 * text. The expected balances pin down what the slots do: 34 moves everything, 28 a tenth and 30 a
 * quarter of the amount.
 */
package com.cydetec.simplebank;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;
import standin.WalletEconomy;

/** Deposit, withdraw, transfers, the players menu and the bank data file: bank money moved as a player does it at the stand-in server's console. */
class BankMoneyTest {
    /** Alice deposits all of her 250. */
    static final String RICH = "join Alice\nwallet Alice 250\nAlice /bank\nAlice click 20\nAlice click 34\nAlice click 40\n";
    @TempDir Path dir;
    StandInServer server;

    /**
     * The reply lines of every script line are joined with newlines, so one script may hold
     * several commands and a chat text may carry a following command after a newline.
     */
    static String run(StandInServer server, String lines) {
        var out = new StringBuilder();
        for (String line : lines.split("\n")) server.run(line).forEach(l -> out.append(l).append('\n'));
        return out.toString();
    }

    String run(String lines) {
        // The server starts on first use; setting it to null after a stop makes the next run start
        // a new server over the same folder, which is how the restart test works.
        if (server == null) server = new StandInServer(dir.toFile(), new WalletEconomy(), l -> {});
        return run(server, lines);
    }

    /**
     * Opens the bank, picks deposit (20) or withdraw (22), picks chat entry with slot 15 and sends
     * the text, which may end in a further command line.
     */
    String chat(String mode, String text) { return run("Alice /bank\nAlice click " + mode + "\nAlice click 15\nAlice chat " + text); }

    String shown() { return run("Alice /bank\nAlice show"); }

    @SuppressWarnings("unchecked") @Test void depositByPresetAnvilAndChatWithItsRefusals() throws Exception {
        assertTrue(run("join Alice\nwallet Alice 100.1\nAlice /bank\nAlice click 20\nAlice click 28\nAlice click 40").contains("[Alice] SUCCESS"));
        // 12.34 typed into the anvil plus 10.01 from the tenth preset of 100.10 leaves a bank of
        // 22.35 and a wallet of 77.75.
        run("Alice /bank\nAlice click 20\nAlice click 11\nAlice type 12.34\nAlice click 2\nAlice click 40");
        assertTrue(shown().contains("Wallet: 77.75 | Bank: 22.35"));
        assertTrue(chat("20", "300\nAlice click 40").contains("[Alice] NO WALLET MONEY"));
        assertTrue(chat("20", "12.345").contains("[Alice] Enter a positive amount with at most two decimal places"));
        assertTrue(chat("20", "abc").contains("[Alice] Enter a positive amount with at most two decimal places"));
        assertTrue(chat("20", "cancel").contains("[Alice] Entry cancelled or expired."));
        assertTrue(shown().contains("Wallet: 77.75 | Bank: 22.35"));
        // An entry past its two minutes lets the next message out as normal chat.
        run("Alice /bank\nAlice click 20\nAlice click 15");
        Object input = field(((SimpleBankPlugin) server.plugin).getCommerce(), "input");
        for (var entry : ((Map<Object, Object>) field(input, "chat")).entrySet()) {
            // Rebuilds each pending chat entry through its first declared constructor, with 0 as
            // the first argument and the same submit value; the assertion below shows such an
            // entry counts as expired. This relies on that class having exactly one fitting
            // constructor.
            var make = entry.getValue().getClass().getDeclaredConstructors()[0];
            make.setAccessible(true);
            entry.setValue(make.newInstance(0L, field(entry.getValue(), "submit")));
        }
        assertTrue(run("Alice chat hello").contains("[Alice] <Alice> hello"));
    }

    static Object field(Object owner, String name) throws ReflectiveOperationException {
        var field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test void withdrawMovesBankMoneyToTheWalletButNoMoreThanTheBank() {
        run(RICH + "Alice /bank\nAlice click 22\nAlice click 30\nAlice click 40");
        assertTrue(chat("22", "500\nAlice click 40").contains("[Alice] NO BANK MONEY"));
        assertTrue(shown().contains("Wallet: 62.50 | Bank: 187.50"));
    }

    @Test void transferToAnOfflinePlayerButNoMoreThanTheBank() {
        run(RICH + "join Bob\nquit Bob\nAlice /bank\nAlice click 24\nAlice click 12\nAlice click 28\nAlice click 40");
        assertTrue(run("Alice /bank\nAlice click 24\nAlice click 12\nAlice click 15\nAlice chat 1000\nAlice click 40").contains("[Alice] NO BANK MONEY"));
        assertTrue(shown().contains("Bank: 225.00"));
        assertTrue(run("join Bob\nBob /bank\nBob show").contains("Bank: 25.00"));
    }

    @Test void playersMenuPagesSearchesAndOpensAShop() {
        String page = run("join Alice\njoin Bob\nquit Bob\njoin Carol\njoin Dave\njoin Erin\njoin Frank\nAlice /bank\nAlice click 24\nAlice show");
        assertTrue(page.contains("10: PLAYER_HEAD x1 \"Bob\" | Offline") && page.contains("37: PLAYER_HEAD x1 \"Erin\" | Online"));
        assertTrue(run("Alice click 52\nAlice show").contains("10: PLAYER_HEAD x1 \"Frank\""));
        assertTrue(run("Alice click 45\nAlice show").contains("== Players | 1/2"));
        page = run("Alice click 47\nAlice chat AR\nAlice show");
        // The search text AR matches Carol but not Dave, so the match ignores case.
        assertTrue(page.contains("== Players | 1/1") && page.contains("\"Carol\"") && !page.contains("\"Dave\""));
        assertTrue(run("Alice click 10\nAlice show").contains("== Carol's Shop | 1"));
    }

    @Test void balancesAndNamesComeBackAfterARestart() {
        run(RICH + "join Bob\nquit Bob");
        server.stop();
        server = null;
        // After the restart the 250 deposited before is still in the bank and Bob's name is still
        // known while he is offline.
        assertTrue(run("join Alice\nAlice /bank\nAlice show").contains("Wallet: 0.00 | Bank: 250.00"));
        assertTrue(run("Alice click 24\nAlice show").contains("\"Bob\" | Offline"));
    }
}
