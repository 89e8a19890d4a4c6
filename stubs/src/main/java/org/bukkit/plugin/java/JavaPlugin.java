// Stand-in for the Paper API (not the real one): the base of a plugin. The stand-in server calls init with
// plugin.yml's contents and the data folder before enabling it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private FileConfiguration config;
    private boolean enabled;

    /** Stand-in hook: what the real plugin loader hands a plugin before it is enabled. */
    public final void init(Server server, String name, File dataFolder, Map<?, ?> declaredCommands) {
        this.server = server; this.name = name; this.dataFolder = dataFolder;
        if (declaredCommands != null) declaredCommands.forEach((command, details) -> {
            Object usage = details instanceof Map<?, ?> map ? map.get("usage") : null;
            commands.put(command.toString(), new PluginCommand(command.toString(), usage == null ? "" : usage.toString(), this));
        });
    }

    public void onEnable() {}
    public void onDisable() {}

    /** Enables or disables the plugin, calling onEnable or onDisable, as the server does. */
    public final void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (value) onEnable(); else onDisable();
    }

    @Override public final boolean isEnabled() { return enabled; }
    @Override public final String getName() { return name; }
    public final File getDataFolder() { return dataFolder; }
    public final Logger getLogger() { return Logger.getLogger(name); }
    public final Server getServer() { return server; }
    /** Null for a command that plugin.yml does not declare. */
    public PluginCommand getCommand(String command) { return commands.get(command); }

    public InputStream getResource(String path) { return getClass().getClassLoader().getResourceAsStream(path); }

    /**
     * An existing file is kept silently here, unlike Bukkit, which logs a warning that it already
     * exists.
     */
    public void saveResource(String path, boolean replace) {
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            if (out.exists() && !replace) return;
            Files.createDirectories(out.getParentFile().toPath());
            Files.write(out.toPath(), in.readAllBytes());
        } catch (IOException exception) { throw new UncheckedIOException(exception); }
    }

    public void saveDefaultConfig() { if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false); }

    /** The data folder's config.yml, with the jar's config.yml answering the keys it lacks. */
    public FileConfiguration getConfig() {
        if (config == null) {
            config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
            try (InputStream in = getResource("config.yml")) {
                YamlConfiguration defaults = new YamlConfiguration();
                if (in != null) defaults.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                config.setDefaults(defaults);
            } catch (IOException | InvalidConfigurationException exception) { getLogger().severe("Cannot load default config.yml: " + exception); }
        }
        return config;
    }
}
