/*
 * Keeps every placed ATM in memory, keyed by instance id, and mirrors the whole set to
 * atm-instances.yml. load rebuilds the map from that file, and it first migrates the older
 * atm-locations.yml only when the new file is absent. create, remove and setLocked each rewrite
 * the entire file through save. AtmManager must already hold its definitions, since instances with
 * unknown definitions are skipped. findByBlock maps any of an ATM's four blocks back to its
 * instance.
 */
package com.cydetec.simplebank.atm;

import com.cydetec.simplebank.SimpleBankPlugin;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class AtmInstanceManager {
    private final SimpleBankPlugin plugin;
    private final AtmManager atmManager;
    private final File file;
    private final File legacyFile;
    /**
     * Insertion order decides which instance findByBlock returns first and the order in which save
     * writes entries.
     */
    private final Map<UUID, AtmInstance> instances = new LinkedHashMap<>();

    public AtmInstanceManager(SimpleBankPlugin plugin, AtmManager atmManager) {
        this.plugin = plugin;
        this.atmManager = atmManager;
        this.file = new File(plugin.getDataFolder(), "atm-instances.yml");
        this.legacyFile = new File(plugin.getDataFolder(), "atm-locations.yml");
    }

    public void load() {
        // Clearing first lets a repeated load start from the file alone.
        instances.clear();
        if (!file.exists()) migrateLegacyLocations();
        // Migration creates the file only if it moved at least one entry, and the file is then
        // read back, replacing those entries under the same ids.
        if (!file.exists()) return;
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = config.getConfigurationSection("instances");
        if (root == null) return;
        for (String key : root.getKeys(false)) {
            try {
                // A malformed key throws IllegalArgumentException here, which the outer catch
                // turns into a warning before moving to the next key.
                UUID instanceId = UUID.fromString(key);
                String path = "instances." + key;
                String definitionId = config.getString(path + ".definition");
                String ownerValue = config.getString(path + ".owner");
                String worldName = config.getString(path + ".world");
                String facingValue = config.getString(path + ".facing", BlockFace.SOUTH.name());
                boolean locked = config.getBoolean(path + ".locked", false);
                // Skipped entries never reach the map, and because save writes only the map, the
                // next save drops them from the file; the same holds for unloaded worlds below.
                if (definitionId == null || atmManager.getAtm(definitionId) == null) { plugin.getLogger().warning("Skipping ATM instance " + key + " because definition '" + definitionId + "' is unavailable."); continue; }
                World world = worldName == null ? null : Bukkit.getWorld(worldName);
                if (world == null) { plugin.getLogger().warning("Skipping ATM instance " + key + " because world '" + worldName + "' is not loaded."); continue; }
                UUID owner = null;
                // A blank or unparseable owner leaves owner null, the same state as a migrated
                // ownerless ATM.
                if (ownerValue != null && !ownerValue.isBlank()) try { owner = UUID.fromString(ownerValue); } catch (IllegalArgumentException ignored) {}
                BlockFace facing;
                // An unknown facing falls back to SOUTH, and normalizeCardinal then turns a valid
                // but non-horizontal face such as UP into SOUTH as well.
                try { facing = BlockFace.valueOf(facingValue.toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ignored) { facing = BlockFace.SOUTH; }
                Location location = new Location(world, config.getInt(path + ".x"), config.getInt(path + ".y"), config.getInt(path + ".z"));
                instances.put(instanceId, new AtmInstance(instanceId, definitionId.toLowerCase(Locale.ROOT), owner, location, normalizeCardinal(facing), locked));
            } catch (IllegalArgumentException exception) { plugin.getLogger().warning("Skipping malformed ATM instance id: " + key); }
        }
    }

    /**
     * Each legacy key under atms is itself a definition id with one location. Each one becomes a
     * new instance with a random id, no owner, SOUTH facing and locked state, provided the
     * definition exists and its world is loaded.
     */
    private void migrateLegacyLocations() {
        if (!legacyFile.exists()) return;
        YamlConfiguration legacy = YamlConfiguration.loadConfiguration(legacyFile);
        ConfigurationSection root = legacy.getConfigurationSection("atms");
        if (root == null) return;
        int migrated = 0;
        for (String key : root.getKeys(false)) {
            if (atmManager.getAtm(key) == null) continue;
            String path = "atms." + key;
            String worldName = legacy.getString(path + ".world");
            World world = worldName == null ? null : Bukkit.getWorld(worldName);
            if (world == null) continue;
            Location location = new Location(world, legacy.getInt(path + ".x"), legacy.getInt(path + ".y"), legacy.getInt(path + ".z"));
            UUID instanceId = UUID.randomUUID();
            instances.put(instanceId, new AtmInstance(instanceId, key.toLowerCase(Locale.ROOT), null, location, BlockFace.SOUTH, true));
            migrated++;
        }
        // Saving only when something migrated means that with nothing to move, no new file is
        // created and the next load tries migration again.
        if (migrated > 0) { save(); plugin.getLogger().info("Migrated " + migrated + " legacy ATM location(s) into the multi-instance system. Migrated ATMs are admin-owned and locked."); }
    }

    /**
     * The definition id is lowercased and the facing normalized, matching what load produces. The
     * file is written at once, so a new ATM survives a crash.
     */
    public AtmInstance create(String definitionId, UUID ownerUuid, Location baseLocation, BlockFace frontFace, boolean locked) {
        UUID instanceId = UUID.randomUUID();
        AtmInstance instance = new AtmInstance(instanceId, definitionId.toLowerCase(Locale.ROOT), ownerUuid, baseLocation, normalizeCardinal(frontFace), locked);
        instances.put(instanceId, instance);
        save();
        return instance;
    }

    /**
     * Returns false for a null or unknown id and only saves after an actual removal.
     */
    public boolean remove(UUID instanceId) { if (instanceId == null) return false; AtmInstance removed = instances.remove(instanceId); if (removed == null) return false; save(); return true; }
    public AtmInstance get(UUID instanceId) { return instances.get(instanceId); }
    /**
     * The view is read-only but backed by the map, so it reflects later creates and removals.
     */
    public Collection<AtmInstance> getInstances() { return Collections.unmodifiableCollection(instances.values()); }
    /**
     * A null owner counts 0, so ownerless ATMs are never counted against anyone.
     */
    public long countOwned(UUID ownerUuid) { if (ownerUuid == null) return 0; return instances.values().stream().filter(instance -> ownerUuid.equals(instance.getOwnerUuid())).count(); }

    /**
     * This is a linear scan over all instances. A null location or world returns null.
     */
    public AtmInstance findByBlock(Location location) {
        if (location == null || location.getWorld() == null) return null;
        for (AtmInstance instance : instances.values()) if (containsBlock(instance, location)) return instance;
        return null;
    }

    /**
     * An ATM occupies its base, the block above it, and the two blocks in front of those. For base
     * (0,64,0) facing NORTH, those are (0,64,0), (0,65,0), (0,64,-1) and (0,65,-1).
     */
    public boolean containsBlock(AtmInstance instance, Location location) {
        Location base = instance.getBaseLocation();
        BlockFace facing = instance.getFrontFace();
        Location[] candidates = {
                base,
                base.clone().add(0, 1, 0),
                base.getBlock().getRelative(facing).getLocation(),
                base.clone().add(0, 1, 0).getBlock().getRelative(facing).getLocation()
        };
        for (Location candidate : candidates) if (sameBlock(candidate, location)) return true;
        return false;
    }

    public void setLocked(AtmInstance instance, boolean locked) { if (instance == null) return; instance.setLocked(locked); save(); }

    /**
     * Each save builds a fresh config from the map, so removed instances disappear from the file.
     * A null owner sets its path to null and leaves the key out. An IOException is logged, not
     * thrown, and the in-memory state stays as it was.
     */
    public void save() {
        YamlConfiguration config = new YamlConfiguration();
        for (AtmInstance instance : instances.values()) {
            String path = "instances." + instance.getInstanceId();
            Location location = instance.getBaseLocation();
            config.set(path + ".definition", instance.getDefinitionId());
            config.set(path + ".owner", instance.getOwnerUuid() == null ? null : instance.getOwnerUuid().toString());
            config.set(path + ".world", location.getWorld().getName());
            config.set(path + ".x", location.getBlockX());
            config.set(path + ".y", location.getBlockY());
            config.set(path + ".z", location.getBlockZ());
            config.set(path + ".facing", instance.getFrontFace().name());
            config.set(path + ".locked", instance.isLocked());
        }
        try { if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs(); config.save(file); }
        catch (IOException exception) { plugin.getLogger().severe("Could not save ATM instances: " + exception.getMessage()); }
    }

    /**
     * Only the world and integer block coordinates are compared, so two points inside the same
     * block match.
     */
    private boolean sameBlock(Location first, Location second) {
        return first.getWorld() != null && second.getWorld() != null && first.getWorld().equals(second.getWorld()) && first.getBlockX() == second.getBlockX() && first.getBlockY() == second.getBlockY() && first.getBlockZ() == second.getBlockZ();
    }

    /**
     * Only the four horizontal faces are kept; every other face becomes SOUTH, so the front blocks
     * in containsBlock are always side neighbours.
     */
    private BlockFace normalizeCardinal(BlockFace face) {
        return switch (face) { case NORTH, SOUTH, EAST, WEST -> face; default -> BlockFace.SOUTH; };
    }
}
