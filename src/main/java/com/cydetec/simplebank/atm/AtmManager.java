/*
 * Loads ATM definitions from .yml and .yaml files in the plugin's atms folder into a map keyed by
 * the lower-cased id. Each load clears earlier contents, processes files in file-name order and
 * keeps the first file that claims a given id. Missing or invalid settings fall back to defaults,
 * with a warning for bad materials. Lookups lower-case their argument, so callers can use any
 * case, and getAtms returns a read-only view that reflects later reloads.
 */
package com.cydetec.simplebank.atm;

import com.cydetec.simplebank.SimpleBankPlugin;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;

public final class AtmManager {
    private final SimpleBankPlugin plugin;
    /**
     * LinkedHashMap keeps definitions in the order they were loaded, which is file-name order.
     */
    private final Map<String, AtmDefinition> definitions = new LinkedHashMap<>();
    private final File atmFolder;

    public AtmManager(SimpleBankPlugin plugin) {
        this.plugin = plugin;
        this.atmFolder = new File(plugin.getDataFolder(), "atms");
    }

    public void loadAtms() {
        // Cleared first, so definitions whose files were deleted disappear on reload. If the
        // folder cannot be created, listFiles returns null and zero definitions are reported.
        definitions.clear();
        ensureFolderAndReadme();

        File[] files = atmFolder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml")
                || name.toLowerCase(Locale.ROOT).endsWith(".yaml"));
        if (files == null || files.length == 0) {
            plugin.getLogger().info("Loaded 0 ATM definition(s).");
            return;
        }

        // listFiles gives no set order, so sorting by name makes duplicate handling predictable:
        // if a.yml and b.yml both declare id basic, a.yml is kept.
        Arrays.sort(files, Comparator.comparing(File::getName));
        for (File file : files) {
            loadAtm(file);
        }
        plugin.getLogger().info("Loaded " + definitions.size() + " ATM definition(s).");
    }

    private void ensureFolderAndReadme() {
        if (!atmFolder.exists() && !atmFolder.mkdirs()) {
            plugin.getLogger().warning("Could not create ATM folder: " + atmFolder.getAbsolutePath());
            return;
        }

        File readme = new File(atmFolder, "README.txt");
        if (!readme.exists()) {
            try {
                // Passing false keeps an existing README from being overwritten; saveResource
                // throws IllegalArgumentException when the jar has no such resource.
                plugin.saveResource("atms/README.txt", false);
            } catch (IllegalArgumentException ignored) {
                // The README resource is optional.
            }
        }
    }

    private void loadAtm(File file) {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        String rawId = config.getString("id");
        if (rawId == null || rawId.isBlank()) {
            plugin.getLogger().warning("Skipping ATM file '" + file.getName() + "' because it has no valid id.");
            return;
        }

        // Ids are trimmed and lower-cased, so " Lobby " is stored as lobby and clashes with
        // another file's LOBBY.
        String id = rawId.trim().toLowerCase(Locale.ROOT);
        if (definitions.containsKey(id)) {
            plugin.getLogger().warning("Skipping duplicate ATM id '" + id + "' from " + file.getName());
            return;
        }

        String displayName = config.getString("display-name", "&aCash Machine");
        String permission = config.getString("permission", "simplebank.use");
        String interactionType = config.getString("interaction.type", "RIGHT_CLICK");
        String interactionAction = config.getString("interaction.action", "OPEN_BANK");
        String itemMaterial = config.getString("item.material", "IRON_INGOT");
        // The item material must be an item and must not be AIR, otherwise IRON_INGOT is used.
        if (!isItemMaterial(itemMaterial)) {
            plugin.getLogger().warning("ATM '" + id + "' has invalid item.material '" + itemMaterial + "'. Using IRON_INGOT.");
            itemMaterial = "IRON_INGOT";
        }

        List<String> lore = config.getStringList("item.lore");
        if (lore.isEmpty()) {
            lore = List.of(
                    "&7A portable SimpleBank cash machine.",
                    "",
                    "&eRight-click the ground to place.",
                    "&7Break your unlocked ATM to pick it back up."
            );
        }

        // visual.custom-model-data wins over item.custom-model-data, and the value is 0 when
        // neither is set.
        int customModelData = config.getInt("visual.custom-model-data",
                config.getInt("item.custom-model-data", 0));
        // Valid names are stored as the canonical Material enum name; names that do not match a
        // block are replaced by the fallback without a warning.
        String bodyBottom = validateBlock(config.getString("appearance.body-bottom", "BLACK_CONCRETE"), "BLACK_CONCRETE");
        String bodyTop = validateBlock(config.getString("appearance.body-top", "IRON_BLOCK"), "IRON_BLOCK");
        String button = validateBlock(config.getString("appearance.button", "STONE_BUTTON"), "STONE_BUTTON");

        boolean soundEnabled = config.getBoolean("sound.enabled", true);
        String sound = config.getString("sound.type", "BLOCK_NOTE_BLOCK_PLING");
        // Config values are read as doubles and narrowed to float for Player.playSound.
        float volume = (float) config.getDouble("sound.volume", 1.0D);
        float pitch = (float) config.getDouble("sound.pitch", 1.0D);

        AtmDefinition definition = new AtmDefinition(
                id,
                displayName,
                permission,
                interactionType,
                interactionAction,
                itemMaterial,
                lore,
                customModelData,
                bodyBottom,
                bodyTop,
                button,
                soundEnabled,
                sound,
                volume,
                pitch
        );

        definitions.put(id, definition);
        plugin.getLogger().info("Loaded ATM definition: " + id);
    }

    private boolean isItemMaterial(String name) {
        Material material = Material.matchMaterial(name == null ? "" : name);
        return material != null && material.isItem() && material != Material.AIR;
    }

    private String validateBlock(String name, String fallback) {
        Material material = Material.matchMaterial(name == null ? "" : name);
        return material != null && material.isBlock() ? material.name() : fallback;
    }

    /**
     * The argument is lower-cased but not trimmed, unlike ids at load time, so surrounding spaces
     * cause a miss. A null id returns null.
     */
    public AtmDefinition getAtm(String id) {
        if (id == null) {
            return null;
        }
        return definitions.get(id.toLowerCase(Locale.ROOT));
    }

    public Collection<AtmDefinition> getAtms() {
        return Collections.unmodifiableCollection(definitions.values());
    }

    public int getAtmCount() {
        return definitions.size();
    }
}
