package com.cydetec.simplebank.atm;

import static org.junit.jupiter.api.Assertions.*;

import com.cydetec.simplebank.SimpleBankPlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;
import standin.WalletEconomy;

/** J16-J23: ATMs on the stand-in server. */
class AtmTest {
    @TempDir Path dir;
    StandInServer server;

    /** Writes name, content pairs into atms/, then starts the server. */
    void start(String... files) throws Exception {
        Path atms = Files.createDirectories(dir.resolve("plugins/SimpleBank/atms"));
        for (int i = 0; i < files.length; i += 2) Files.writeString(atms.resolve(files[i]), files[i + 1]);
        server = new StandInServer(dir.toFile(), new WalletEconomy(), line -> {});
    }

    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) server.run(line).forEach(l -> out.append(l).append('\n'));
        return out.toString();
    }

    static void has(String out, String... parts) { for (String p : parts) assertTrue(out.contains(p), p + " not in\n" + out); }

    String log() { return String.join("\n", server.output); }

    /** Al places a lobby ATM on 0 63 -2 from 0.5 64 0.5 facing NORTH: body at 0 64 -2, front SOUTH. */
    String place() { return run("join Al", "/bankatm give lobby Al 2", "setblock world 0 63 -2 STONE", "Al use 0 63 -2 UP"); }

    @Test void definitionsLoadInNameOrderOnEnableAndReload() throws Exception {
        start("b.yml", "id: ' Lobby '", "a.yaml", "id: LOBBY\ndisplay-name: '&6First'", "c.yml", "permission: x", "d.txt", "id: txt");
        has(log(), "Skipping ATM file 'c.yml' because it has no valid id.",
                "Skipping duplicate ATM id 'lobby' from b.yml", "Loaded 1 ATM definition(s).");
        assertTrue(Files.exists(dir.resolve("plugins/SimpleBank/atms/README.txt")));
        Files.writeString(dir.resolve("plugins/SimpleBank/atms/e.yml"), "id: extra");
        has(run("/bankatm reload"), "[Console] Reloaded 2 ATM definition(s) and 0 placed instance(s).");
        has(run("join Al", "/bankatm give LOBBY Al"), "Gave 1x First to Al.");
    }

    @Test void loadingFallsBackOnBadMaterialsAndPrefersVisualModelData() throws Exception {
        start("a.yml", "id: a\nitem: {material: OAK_WALL_SIGN, custom-model-data: 3}\nvisual: {custom-model-data: 7}\n"
                + "appearance: {body-bottom: IRON_INGOT, body-top: nope, button: OAK_BUTTON}", "b.yml", "id: b\nitem: {custom-model-data: 4}");
        AtmManager atms = new AtmManager((SimpleBankPlugin) server.plugin);
        atms.loadAtms();
        AtmDefinition a = atms.getAtm("a"), b = atms.getAtm("b");
        assertEquals(List.of("IRON_INGOT", 7, "BLACK_CONCRETE", "IRON_BLOCK", "OAK_BUTTON"),
                List.of(a.getItemMaterial(), a.getCustomModelData(), a.getBodyBottomMaterial(), a.getBodyTopMaterial(), a.getButtonMaterial()));
        assertEquals(List.of(4, "&aCash Machine", "simplebank.use"), List.of(b.getCustomModelData(), b.getDisplayName(), b.getPermission()));
        has(log(), "ATM 'a' has invalid item.material 'OAK_WALL_SIGN'. Using IRON_INGOT.");
    }

    @Test void giveHandsTheTaggedItemAndDropsWhatDoesNotFit() throws Exception {
        start("a.yml", "id: lobby\ndisplay-name: '&6Lobby'\nitem: {lore: ['&7Hi'], custom-model-data: 5}");
        run("join Al");
        Player al = server.player("Al");
        for (int i = 1; i < 36; i++) al.getInventory().setItem(i, new ItemStack(Material.STONE, 64));
        has(run("/bankatm give lobby Al 200", "/bankatm give lobby Al 1"), "[Al] You received 64x Lobby.", "[world] dropped IRON_INGOT x1");
        ItemStack item = al.getInventory().getItem(0);
        var meta = item.getItemMeta();
        assertEquals(List.of(64, "§6Lobby", List.of("§7Hi"), 5), List.of(item.getAmount(), meta.getDisplayName(), meta.getLore(), meta.getCustomModelData()));
        assertEquals("lobby", new AtmItemFactory((SimpleBankPlugin) server.plugin).getDefinitionId(item));
    }

    @Test void giveRefusals() throws Exception {
        start("a.yml", "id: lobby");
        run("join Al");
        assertEquals("""
                [Console] Unknown ATM definition: nope
                [Console] That player is not online.
                [Console] Console usage: /bankatm give <atm-id> <player> [amount]
                [Console] Amount must be a number from 1 to 64.
                [Console] Gave 1x Cash Machine to Al.
                [Al] You received 1x Cash Machine.
                """, run("/bankatm give nope Al", "/bankatm give lobby Bo", "/bankatm give lobby", "/bankatm give lobby Al x", "/bankatm give lobby al 0"));
    }

    @Test void adminSubcommandsOnTheAtmInSight() throws Exception {
        start("a.yml", "id: lobby");
        String id = place().replaceAll("(?s).*Instance: (\\w{8}).*", "$1");
        String line = id + " lobby | Al | world 0 64 -2 ";
        has(run("join Op op", "Op /bankatm", "Op /bankatm list", "Op /bankatm instances", "Op /bankatm info", "Op /bankatm lock", "/bankatm instances",
                        "Op /bankatm unlock", "Op /bankatm reload", "/bankatm instances", "/bankatm remove", "Op /bankatm remove", "/bankatm instances", "Op /bankatm info"),
                "[Op] /bankatm reload - Reload definitions and placed instances.", "[Op] - lobby | 1 placed", "[Op] - " + line + "[UNLOCKED]",
                "[Op] Owner: Al", "[Op] Location: world 0 64 -2", "[Console] - " + line + "[LOCKED]", "[Op] Reloaded 1 ATM definition(s) and 1 placed instance(s).",
                "[Console] - " + line + "[UNLOCKED]", "[Console] This command requires a player looking at an ATM.",
                "[Op] ATM removed without dropping an item.", "[Console] No ATMs are currently placed.", "[Op] Look directly at an ATM within 7 blocks.");
        has(run("block world 0 65 -1"), "AIR");
        assertEquals("""
                [Al] You do not have permission to use ATM admin commands.
                [Al] tab: []
                [Op] tab: [list, lock]
                [Op] tab: [lobby]
                [Op] tab: [Op]
                """, run("Al /bankatm list", "Al tab /bankatm ", "Op tab /bankatm l", "Op tab /bankatm give L", "Op tab /bankatm give lobby o"));
    }
}
