// Stand-in for the Paper API (not the real one): a configuration kept as YAML through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        // SafeConstructor and a plain Representer handle only maps, lists and scalars, so a map
        // with a "==" type key stays a section here, unlike Bukkit's YAML, which converts
        // registered serialisable objects both ways.
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options);
    }

    @Override public String saveToString() {
        Map<String, Object> values = values();
        return values.isEmpty() ? "" : yaml().dump(values);
    }

    @Override public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try { loaded = yaml().load(contents); }
        catch (RuntimeException exception) { throw new InvalidConfigurationException("Not valid YAML", exception); }
        if (loaded != null && !(loaded instanceof Map)) throw new InvalidConfigurationException("Top level is not a map", null);
        map.clear();
        if (loaded != null) ((Map<?, ?>) loaded).forEach((key, value) -> set(String.valueOf(key), value));
    }

    /** An empty configuration when the file is missing; a broken file is logged and also gives an empty one. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try { config.load(file); }
        catch (FileNotFoundException | NoSuchFileException missing) { }
        catch (IOException | InvalidConfigurationException exception) {
            config.map.clear();
            Logger.getLogger("YamlConfiguration").log(Level.SEVERE, "Cannot load " + file + ": " + exception.getMessage());
        }
        return config;
    }
}
