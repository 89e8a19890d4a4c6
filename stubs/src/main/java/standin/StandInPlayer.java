// Stand-in for a connected player (not a real one): messages go to the console, the UUID comes from the name
// as on an offline-mode server, and permissions come from plugin.yml's defaults unless set.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * saveData writes only the 36 storage slots. Location, game mode and everything else a server
 * saves for a player are lost across a restart, and loadData puts the player back at the world's
 * fixed starting point.
 */
final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final StandInInventory inventory = new StandInInventory(this, 36, "Inventory");
    private final InventoryView own = new StandInInventory.View(this, new StandInInventory(this, 5, "Crafting"), "Crafting");
    final Map<String, Boolean> permissions = new HashMap<>();
    boolean online;
    boolean op;
    private InventoryView open;
    Location location;
    BlockFace facing = BlockFace.NORTH;
    GameMode gameMode = GameMode.SURVIVAL;

    StandInPlayer(StandInServer server, String name, Location location) {
        this.server = server; this.name = name; this.location = location;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return online; }
    @Override public void sendMessage(String message) { server.print("[" + name + "] " + ChatColor.stripColor(message)); }
    @Override public boolean hasPermission(String node) { Boolean set = permissions.get(node); return set != null ? set : server.permissionDefault(node, op); }
    @Override public boolean performCommand(String command) { return server.dispatch(this, command); }
    /** Writes the inventory to the server's playerdata folder; a restarted server reads it back when it knows the player. */
    @Override public void saveData() {
        YamlConfiguration data = new YamlConfiguration();
        for (int slot = 0; slot < 36; slot++) if (inventory.getItem(slot) != null) data.set("slots." + slot, Base64.getEncoder().encodeToString(inventory.getItem(slot).serializeAsBytes()));
        try { data.save(dataFile()); } catch (IOException exception) { throw new UncheckedIOException(exception); }
    }

    void loadData() {
        ConfigurationSection slots = YamlConfiguration.loadConfiguration(dataFile()).getConfigurationSection("slots");
        if (slots != null) for (String slot : slots.getKeys(false)) inventory.setItem(Integer.parseInt(slot), ItemStack.deserializeBytes(Base64.getDecoder().decode(slots.getString(slot))));
    }

    private File dataFile() { return new File(server.root, "playerdata/" + uuid + ".yml"); }
    @Override public void playSound(Location at, Sound sound, float volume, float pitch) { server.print("[" + name + "] (sound " + sound.name() + " " + volume + " " + pitch + ")"); }

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public InventoryView getOpenInventory() { return open == null ? own : open; }
    @Override public InventoryView openInventory(Inventory top) {
        InventoryView view = new StandInInventory.View(this, top, top instanceof StandInInventory inv ? inv.title : "Chest");
        openInventory(view);
        return view;
    }
    /** Opening a view closes the one before, with its close event, as a server does. */
    @Override public void openInventory(InventoryView view) { closeInventory(); open = view; }
    @Override public void closeInventory() {
        InventoryView closing = open;
        if (closing == null) return;
        open = null;
        server.callEvent(new InventoryCloseEvent(closing));
    }

    @Override public GameMode getGameMode() { return gameMode; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public BlockFace getFacing() { return facing; }

    /** The first block that is not air along the facing from the eye block, the eye block included. */
    @Override public Block getTargetBlockExact(int maxDistance) {
        // Steps through whole blocks along the cardinal facing, starting from the block above the
        // feet, so pitch and partial block shapes are ignored. A server traces a ray along the
        // exact look direction.
        Block block = location.getBlock().getRelative(BlockFace.UP);
        for (int step = 0; step <= maxDistance; step++, block = block.getRelative(facing)) if (!block.isEmpty()) return block;
        return null;
    }
}
