/*
 * Exercises ATMs end to end on a StandInServer: definition files are written under
 * plugins/SimpleBank/atms before a start, and items are given with /bankatm. The items are then
 * placed by using them on a stone block, and the ATMs are used, picked up, locked, protected and
 * reloaded. Results are read from output lines, block queries, inventories and atm-instances.yml,
 * and getConfig changes apply to the next action without a reload.
 */
package com.cydetec.simplebank.atm;

import static org.junit.jupiter.api.Assertions.*;

import com.cydetec.simplebank.SimpleBankPlugin;
import java.nio.file.*;
import java.util.*;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.entity.Player;
import org.bukkit.event.block.*;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.*;

/** ATM definitions, /bankatm, placing, using, picking up, protecting and reloading ATMs on the stand-in server. */
class AtmTest {
    @TempDir Path dir;
    StandInServer server;

    /**
     * Takes file names and contents in pairs and writes them before the server starts so they load
     * during enable; files written by an earlier start in the same test stay.
     */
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

    static void has(String out, String... parts) { for (String p : parts) assertTrue(out.contains(p), out); }

    String log() { return String.join("\n", server.output); }

    Path saved() { return dir.resolve("plugins/SimpleBank/atm-instances.yml"); }

    SimpleBankPlugin plugin() { return (SimpleBankPlugin) server.plugin; }

    /** Al, at 0.5 64 0.5 facing NORTH, places a lobby ATM: body at 0 64 -2, front SOUTH. */
    String place() throws Exception {
        // Starts with a lone lobby definition only when no server runs yet, so a test can start
        // its own definitions first.
        if (server == null) start("a.yml", "id: lobby");
        // Two items are given so one is still held after placing; using the top face of the stone
        // at y 63 puts the body one block above it.
        return run("join Al", "/bankatm give lobby Al 2", "setblock world 0 63 -2 STONE", "Al use 0 63 -2 UP");
    }

    @Test void definitionsLoad() throws Exception {
        // ' Lobby ' clashes with LOBBY, so ids are trimmed and compared without case. a.yaml is
        // kept and b.yml skipped, c.yml has no id, and d.txt is not read as a definition.
        start("b.yml", "id: ' Lobby '", "a.yaml", "id: LOBBY\ndisplay-name: '&6First'", "c.yml", "permission: x", "d.txt", "id: txt");
        has(log(), "'c.yml' because it has no valid id", "Skipping duplicate ATM id 'lobby' from b.yml", "Loaded 1 ATM definition(s).");
        assertTrue(Files.exists(dir.resolve("plugins/SimpleBank/atms/README.txt")));
        Files.writeString(dir.resolve("plugins/SimpleBank/atms/e.yml"), "id: extra");
        has(run("/bankatm reload", "join Al", "/bankatm give LOBBY Al"), "[Console] Reloaded 2 ATM definition(s) and 0 placed", "Gave 1x First to Al.");
    }

    @Test void loadingRules() throws Exception {
        start("a.yml", "id: a\nitem: {material: OAK_WALL_SIGN, custom-model-data: 3}\nvisual: {custom-model-data: 7}\n"
                + "appearance: {body-bottom: IRON_INGOT, body-top: nope, button: OAK_BUTTON}", "b.yml", "id: b\nitem: {custom-model-data: 4}");
        AtmManager atms = new AtmManager(plugin());
        atms.loadAtms();
        AtmDefinition a = atms.getAtm("a"), b = atms.getAtm("b");
        // OAK_WALL_SIGN is refused as item material and visual custom-model-data 7 wins over the
        // item's 3. IRON_INGOT as body-bottom and the unknown body-top fall back to BLACK_CONCRETE
        // and IRON_BLOCK, and OAK_BUTTON is kept.
        assertEquals(List.of("IRON_INGOT", 7, "BLACK_CONCRETE", "IRON_BLOCK", "OAK_BUTTON"),
                List.of(a.getItemMaterial(), a.getCustomModelData(), a.getBodyBottomMaterial(), a.getBodyTopMaterial(), a.getButtonMaterial()));
        assertEquals(4, b.getCustomModelData());
        has(log(), "'a' has invalid item.material 'OAK_WALL_SIGN'. Using IRON_INGOT");
    }

    @Test void give() throws Exception {
        start("a.yml", "id: lobby\ndisplay-name: '&6Lobby'\nitem: {lore: ['&7Hi'], custom-model-data: 5}");
        run("join Al");
        Player al = server.player("Al");
        for (int i = 1; i < 36; i++) al.getInventory().setItem(i, new ItemStack(Material.STONE, 64));
        // Slots 1 to 35 are full, so 200 is cut to 64 in slot 0, and the next single item finds no
        // room and is dropped into the world.
        has(run("/bankatm give lobby Al 200", "/bankatm give lobby Al 1"), "[Al] You received 64x Lobby.", "[world] dropped IRON_INGOT x1");
        ItemStack item = al.getInventory().getItem(0);
        var meta = item.getItemMeta();
        assertEquals(List.of(64, "§6Lobby", List.of("§7Hi"), 5), List.of(item.getAmount(), meta.getDisplayName(), meta.getLore(), meta.getCustomModelData()));
        assertEquals("lobby", new AtmItemFactory(plugin()).getDefinitionId(item));
    }

    @Test void giveRefusals() throws Exception {
        start("a.yml", "id: lobby");
        run("join Al");
        // An unknown id and an offline player are refused, a missing player gives the usage and a
        // non-number amount is refused. Lowercase al with 0 still gives one item, so names ignore
        // case and numeric amounts are clamped to 1 through 64.
        assertEquals("""
                [Console] Unknown ATM definition: nope
                [Console] That player is not online.
                [Console] Console usage: /bankatm give <atm-id> <player> [amount]
                [Console] Amount must be a number from 1 to 64.
                [Console] Gave 1x Cash Machine to Al.
                [Al] You received 1x Cash Machine.
                """, run("/bankatm give nope Al", "/bankatm give lobby Bo", "/bankatm give lobby", "/bankatm give lobby Al x", "/bankatm give lobby al 0"));
    }

    @Test void adminSubcommands() throws Exception {
        // Takes the eight word characters after Instance: in the placing output and builds the row
        // /bankatm instances prints for this ATM.
        String line = place().replaceAll("(?s).*Instance: (\\w{8}).*", "$1") + " lobby | Al | world 0 64 -2 ";
        // Op's info, lock, unlock and remove act on the placed ATM without naming it; console
        // remove asks for a player, and after removal info finds nothing to look at.
        has(run("join Op op", "Op /bankatm", "Op /bankatm list", "Op /bankatm instances", "Op /bankatm info", "Op /bankatm lock", "/bankatm instances",
                        "Op /bankatm unlock", "Op /bankatm reload", "/bankatm instances", "/bankatm remove", "Op /bankatm remove", "/bankatm instances", "Op /bankatm info"),
                "[Op] /bankatm reload - ", "[Op] - lobby | 1 placed", "[Op] - " + line + "[UNLOCKED]",
                "[Op] Owner: Al", "[Console] - " + line + "[LOCKED]", "[Op] Reloaded 1 ATM definition(s) and 1 placed",
                "[Console] - " + line + "[UNLOCKED]", "[Console] This command requires a player",
                "[Op] ATM removed", "[Console] No ATMs are currently placed", "[Op] Look directly at an ATM within 7 blocks.");
        // Tab completion offers nothing without admin permission and matches subcommands, ids and
        // player names by prefix without case, as L and o show.
        assertEquals("""
                [Al] You do not have permission to use ATM admin commands.
                [Al] tab: []
                [Op] tab: [list, lock]
                [Op] tab: [lobby]
                [Op] tab: [Op]
                """, run("Al /bankatm list", "Al tab /bankatm ", "Op tab /bankatm l", "Op tab /bankatm give L", "Op tab /bankatm give lobby o"));
    }

    @Test void placeAtm() throws Exception {
        // Body bottom and top are at 0 64 -2 and 0 65 -2, the button and sign one block south at 0
        // 64 -1 and 0 65 -1, and one item is left in hand.
        has(place() + run("block world 0 64 -2", "block world 0 65 -2", "block world 0 64 -1", "block world 0 65 -1", "Al inv"),
                "[Al] Placed Cash Machine. Instance: ", "BLACK_CONCRETE", "IRON_BLOCK", "STONE_BUTTON facing SOUTH on WALL",
                "OAK_WALL_SIGN facing SOUTH lines [ ATM ] | SimpleBank | Right-click | to use", "hand: IRON_INGOT x1");
        has(Files.readString(saved()), "definition: lobby", "facing: SOUTH");
        // In creative mode the item stays in hand; once atm.creative-keeps-item is false it is
        // used up.
        has(run("Al gamemode CREATIVE", "setblock world 3 63 -2 STONE", "Al use 3 63 -2 UP", "Al inv"), "[Al] Placed", "hand: IRON_INGOT x1");
        plugin().getConfig().set("atm.creative-keeps-item", false);
        has(run("setblock world 6 63 -2 STONE", "Al use 6 63 -2 UP", "Al inv"), "[Al] Placed", "hand: nothing");
    }

    @Test void placementRefusals() throws Exception {
        start("a.yml", "id: lobby", "b.yml", "id: gone");
        var config = plugin().getConfig();
        place();
        run("join Op op", "/bankatm give lobby Op", "setblock world 3 63 -2 STONE", "setblock world 3 65 -1 DIRT");
        // Using the side instead of the top, lacking simplebank.atm.place, and dirt at 3 65 -1
        // where the sign goes are refused in turn; the dirt is then cleared.
        String out = run("Al use 3 63 -2 NORTH", "perm Al simplebank.atm.place false", "Al use 3 63 -2 UP", "perm Al simplebank.atm.place true",
                "Al use 3 63 -2 UP", "setblock world 3 65 -1 AIR");
        has(out, "on top of a solid", "permission to place", "not enough clear space");
        config.set("atm.max-per-player", 1);
        // Al already owns the ATM from place(), so a limit of 1 refuses another.
        has(run("Al use 3 63 -2 UP"), "placement limit of 1");
        // WORLD in the blocked list blocks world, so world names are compared without case.
        config.set("atm.blocked-worlds", List.of("WORLD"));
        has(run("Al use 3 63 -2 UP"), "cannot be placed");
        config.set("atm.blocked-worlds", List.of());
        config.set("atm.allowed-worlds", List.of("world_nether"));
        has(run("Al use 3 63 -2 UP"), "cannot be placed");
        config.set("atm.allowed-worlds", List.of("world"));
        has(run("Op use 3 63 -2 UP"), "[Op] Placed");
        // With a limit of 0 Al places a further ATM, so 0 sets no limit.
        config.set("atm.max-per-player", 0);
        has(run("setblock world 6 63 -2 STONE", "Al use 6 63 -2 UP", "/bankatm give gone Al"), "[Al] Placed");
        Files.delete(dir.resolve("plugins/SimpleBank/atms/b.yml"));
        run("/bankatm reload");
        has(run("Al use 0 63 -2 UP"), "[Al] This ATM item references an ATM definition that is not loaded.");
    }

    @Test void use() throws Exception {
        start("a.yml", "id: lobby", "b.yml", "id: vip\npermission: vip\ninteraction: {type: LEFT_CLICK}");
        place();
        has(run("Al hold DIRT", "Al use 0 65 -1 UP", "Al show", "Al close"), "(sound BLOCK_NOTE_BLOCK_PLING 1.0 1.0)", "== SimpleBank | Your Bank");
        run("Al hold AIR", "/bankatm give vip Al", "setblock world 3 63 -2 STONE", "Al use 3 63 -2 UP", "Al hold DIRT");
        assertEquals("[Al] You do not have permission to use this cash machine.\n", run("Al use 3 64 -2 UP", "perm Al vip true"));
        var click = new PlayerInteractEvent(server.player("Al"), Action.RIGHT_CLICK_BLOCK, null, server.getWorld("world").getBlockAt(3, 65, -1), BlockFace.UP, EquipmentSlot.HAND);
        server.callEvent(click);
        // With the permission, a right click on the vip ATM is cancelled yet opens no menu, since
        // vip answers LEFT_CLICK; Al still sees the crafting view.
        assertTrue(click.isCancelled());
        has(run("Al show"), "== Crafting");
    }

    @Test void pickUp() throws Exception {
        place();
        // Breaking the sign clears every ATM block, returns the item to the inventory and drops
        // the instance from atm-instances.yml.
        has(run("Al hold DIRT", "Al break 0 65 -1", "block world 0 64 -2", "block world 0 65 -1", "Al inv"),
                "[Al] ATM picked up.", "0 64 -2: AIR", "0 65 -1: AIR", "1: IRON_INGOT x1 \"Cash Machine\"");
        assertFalse(Files.readString(saved()).contains("lobby"));
    }

    @Test void pickupBranches() throws Exception {
        place();
        // Bo is not the owner, Al lacks simplebank.atm.break, and then Op locks it; any ATM block
        // can be broken to try a pickup.
        has(run("join Bo", "Bo break 0 64 -2", "perm Al simplebank.atm.break false", "Al break 0 64 -1", "perm Al simplebank.atm.break true",
                "join Op op", "Op /bankatm lock", "Al break 0 65 -2"), "[Bo] You can only pick up",
                "[Al] You do not have permission to pick", "[Al] This ATM is locked");
        Player op = server.player("Op");
        for (int i = 0; i < 36; i++) op.getInventory().setItem(i, new ItemStack(Material.STONE));
        // Op picks up another owner's locked ATM; with all 36 slots taken the item is dropped.
        has(run("Op break 0 65 -1"), "[Op] ATM picked up.", "[world] dropped IRON_INGOT x1");
    }

    @Test void protection() throws Exception {
        place();
        // With protection on, a radius 1 blast at the body removes 1 block and a piston pushing
        // the sign is cancelled; with both settings off below, the same blast removes 3 and the
        // piston moves 1.
        has(run("explode world 0 64 -2 1", "piston world 0 65 -1 SOUTH"), "explosion removed 1 block(s)", "piston cancelled");
        World world = server.getWorld("world");
        Block atm = world.getBlockAt(0, 64, -2), other = world.getBlockAt(0, 60, 0);
        List<Block> blast = new ArrayList<>(List.of(atm, other));
        server.callEvent(new BlockExplodeEvent(other, blast));
        assertEquals(List.of(other), blast);
        var pull = new BlockPistonRetractEvent(other, List.of(other, atm), BlockFace.SOUTH);
        server.callEvent(pull);
        assertTrue(pull.isCancelled());
        plugin().getConfig().set("atm.protect-from-explosions", false);
        plugin().getConfig().set("atm.protect-from-pistons", false);
        has(run("explode world 0 64 -2 1", "piston world 0 65 -1 SOUTH"), "explosion removed 3 block(s)", "piston moved 1 block(s)");
    }

    @Test void restart() throws Exception {
        place();
        server.stop();
        start();
        has(run("join Al", "Al hold STONE", "Al use 0 64 -2 UP", "Al show", "Al break 0 65 -1"), "== SimpleBank | Your Bank", "[Al] ATM picked up.");
    }

    @Test void loadSkipsAndMigratesOnce() throws Exception {
        // A legacy atm-locations.yml with one full entry and one lacking coordinates; the full one
        // becomes a locked ADMIN instance under the id lobby with default facing SOUTH.
        Files.writeString(Files.createDirectories(dir.resolve("plugins/SimpleBank")).resolve("atm-locations.yml"), "atms: {LOBBY: {world: world, x: 1, y: 64, z: 2}, gone: {world: world}}");
        start("a.yml", "id: lobby");
        has(run("/bankatm instances"), " lobby | ADMIN | world 1 64 2 [LOCKED]");
        server.stop();
        has(Files.readString(saved()), "facing: SOUTH");
        Files.writeString(saved(), "\n  0-0-0-0-1: {definition: gone, world: world}\n  0-0-0-0-2: {definition: lobby, world: nope}", StandardOpenOption.APPEND);
        start();
        has(log(), "definition 'gone' is unavailable", "world 'nope' is not loaded", "Loaded 1 placed ATM instance(s).");
        // The legacy file is not migrated again, and the two skipped instances are not written
        // back by the next save.
        assertFalse(log().contains("Migrated"));
        server.stop();
        assertFalse(Files.readString(saved()).contains("gone"));
    }

    @Test void containsBlockForEachFacing() throws Exception {
        start();
        World world = server.getWorld("world");
        AtmInstanceManager manager = new AtmInstanceManager(plugin(), null);
        for (BlockFace face : List.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST)) {
            AtmInstance atm = new AtmInstance(null, "a", null, new Location(world, 5, 64, 5), face, false);
            // Only y 64 and 65 at the body (d 0) and one block in front (d 1) count; facing SOUTH
            // that is 5 64 5, 5 65 5, 5 64 6 and 5 65 6, while d -1 and y 63 or 66 never do.
            for (int y = 63; y < 67; y++) for (int d = -1; d < 2; d++)
                assertEquals((y == 64 || y == 65) && d >= 0, manager.containsBlock(atm, new Location(world, 5 + d * face.getModX(), y, 5 + d * face.getModZ())));
        }
    }
}
