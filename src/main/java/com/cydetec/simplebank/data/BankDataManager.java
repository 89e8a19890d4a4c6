package com.cydetec.simplebank.data;

import com.cydetec.simplebank.SimpleBankPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Holds the bank data of data.yml: balances, names, listings, handoffs, mail, trades and
 * wallet-review records. Each transaction changes a copy, writes it to disk, and only then makes
 * it current, so a failed change or write leaves memory and file as they were.
 */
public final class BankDataManager {
    /**
     * Only load and transaction assign this field, each time to a whole new object. The object it
     * held before is never changed afterwards, which is why snapshot can hand it out.
     */
    private final File file;
    private YamlConfiguration data = new YamlConfiguration();

    public BankDataManager(SimpleBankPlugin plugin) {
        this.file = new File(plugin.getDataFolder(), "data.yml");
    }

    /**
     * A missing file gives empty data; a file that cannot be read or parsed throws, so the enable
     * stops and the file is never saved over.
     */
    public synchronized void load() {
        // The file is parsed into a fresh object and assigned only once parsing succeeds, so a
        // failed load keeps whatever data was held before.
        YamlConfiguration loaded = new YamlConfiguration();
        if (file.exists()) {
            try { loaded.load(file); }
            catch (IOException | InvalidConfigurationException exception) { throw new IllegalStateException("Cannot read bank data " + file + ": " + exception.getMessage(), exception); }
        }
        data = loaded;
    }

    /**
     * Writes the current data exactly as it stands, with no change applied.
     */
    public synchronized void save() { write(data); }

    public synchronized double getBalance(UUID uuid) { return data.getDouble("balances." + uuid); }

    public synchronized <T> T transaction(Function<YamlConfiguration, T> change) {
        // The change works on this copy, so throwing part way through never touches the current
        // data.
        YamlConfiguration copy = copy(data);
        T result = change.apply(copy);
        // The write must come before the assignment. If it throws, data still holds the last
        // written state and memory matches the file.
        write(copy);
        data = copy;
        return result;
    }

    /**
     * Transactions replace the current data with a changed copy rather than changing it, so what
     * this returns stays as it was.
     */
    public synchronized YamlConfiguration snapshot() { return data; }

    private static YamlConfiguration copy(YamlConfiguration source) {
        YamlConfiguration copy = new YamlConfiguration();
        // A round trip through YAML text gives a copy that shares no sections with the source.
        // This only throws if that text cannot be parsed back.
        try { copy.loadFromString(source.saveToString()); }
        catch (InvalidConfigurationException exception) { throw new IllegalStateException(exception); }
        return copy;
    }

    /** Writes beside the file and moves it into place, so data.yml is never left half written. */
    private void write(YamlConfiguration contents) {
        try {
            // The temporary file sits in the same folder so the move can be a rename. ATOMIC_MOVE
            // throws instead of falling back to a copy.
            File temp = new File(file.getParentFile(), "data.yml.tmp");
            contents.save(temp);
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException exception) { throw new IllegalStateException("Cannot write bank data: " + exception.getMessage(), exception); }
    }
}
