// Stand-in for a Paper server (not a real one): loads the plugin named by plugin.yml, with a Vault plugin and a
// wallet economy unless started with no-vault, and runs it from a console of text lines (shared/DESIGN.md,
// "The start"). Messages to players print as [Name] text; each line is followed by one tick.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MenuType;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * One object serves as server, plugin manager, scheduler, services manager and item factory, so
 * each of those getters hands back this. Game time moves only when tick runs, once after each
 * console line or on a tick line, rather than twenty times a second. A timer's period therefore
 * counts console steps, not wall-clock time.
 */
public final class StandInServer implements Server, PluginManager, BukkitScheduler, ServicesManager, ItemFactory {
    private record Registration(Plugin plugin, Listener listener, Method method, EventHandler info) {}

    private final class Task implements BukkitTask {
        final Plugin plugin; final Runnable body; long next; final long period; volatile boolean cancelled;
        Task(Plugin plugin, Runnable body, long next, long period) { this.plugin = plugin; this.body = body; this.next = next; this.period = period; }
        @Override public void cancel() { cancelled = true; }
    }

    private final Consumer<String> out;
    final File root;
    /** Every line printed since the start: messages to players, the console and the logs. */
    public final List<String> output = new CopyOnWriteArrayList<>();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Handler logHandler;
    private long tick;
    /** The names of everyone who has joined, kept across restarts as a server's user cache is. */
    private final File userCache;
    /** The plugin that plugin.yml names. */
    public final JavaPlugin plugin;
    /** The wallet economy, or null when started without Vault. */
    public final WalletEconomy economy;

    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print("[Console] " + ChatColor.stripColor(message)); }
        @Override public boolean hasPermission(String node) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };

    /** Starts a server whose data lives under root/plugins, loads plugin.yml's plugin and enables it. */
    public StandInServer(File root, WalletEconomy economy, Consumer<String> out) {
        this.out = out;
        this.root = root;
        this.economy = economy;
        this.userCache = new File(root, "usercache.txt");
        Bukkit.setServer(this);
        for (String name : List.of("world", "world_nether")) worlds.put(name, new StandInWorld(this, name));
        worlds.forEach((name, world) -> world.load(new File(root, "worlds/" + name + ".yml")));
        try { if (userCache.exists()) Files.readAllLines(userCache.toPath()).forEach(this::known); }
        catch (IOException exception) { throw new UncheckedIOException(exception); }
        logHandler = new Handler() {
            @Override public void publish(LogRecord record) { print("[" + record.getLoggerName() + "] " + (record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ") + record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        Logger rootLogger = Logger.getLogger("");
        for (Handler old : rootLogger.getHandlers()) rootLogger.removeHandler(old);
        rootLogger.addHandler(logHandler);
        if (economy != null) {
            JavaPlugin vault = load(new WalletEconomy.Vault(), Map.of("name", "Vault"), root);
            register(Economy.class, economy, vault, ServicePriority.Normal);
        }
        Map<?, ?> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
            if (description.get("permissions") instanceof Map<?, ?> permissions) permissions.forEach((node, details) ->
                    permissionDefaults.put(node.toString(), details instanceof Map<?, ?> d && d.get("default") != null ? d.get("default").toString() : "op"));
            plugin = load((JavaPlugin) Class.forName(description.get("main").toString()).getDeclaredConstructor().newInstance(), description, root);
        } catch (Exception exception) { throw new IllegalStateException("Cannot load plugin.yml's plugin", exception); }
    }

    private JavaPlugin load(JavaPlugin loaded, Map<?, ?> description, File root) {
        String name = description.get("name").toString();
        loaded.init(this, name, new File(root, "plugins/" + name), (Map<?, ?>) description.get("commands"));
        plugins.put(name, loaded);
        print("[Server] Enabling " + name);
        try { loaded.setEnabled(true); }
        catch (Throwable failure) { print("[Server] SEVERE: Error occurred while enabling " + name + ": " + failure); disablePlugin(loaded); }
        return loaded;
    }

    void print(String line) { output.add(line); out.accept(line); }

    static String describe(ItemStack item) {
        if (item == null) return "nothing";
        ItemMeta meta = item.getItemMeta();
        String text = item.getType() + " x" + item.getAmount();
        if (meta.hasDisplayName()) text += " \"" + ChatColor.stripColor(meta.getDisplayName()) + "\"";
        if (meta.hasLore()) text += " | " + String.join(" | ", meta.getLore().stream().map(ChatColor::stripColor).toList());
        return text;
    }

    boolean permissionDefault(String node, boolean op) {
        return switch (permissionDefaults.getOrDefault(node, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    // ---- Server ----
    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public ServicesManager getServicesManager() { return this; }
    @Override public ItemFactory getItemFactory() { return this; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return players.values().stream().filter(StandInPlayer::isOnline).toList(); }
    @Override public Player getPlayer(UUID id) { return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null); }
    @Override public Player getPlayerExact(String name) { StandInPlayer p = players.get(name.toLowerCase(Locale.ROOT)); return p != null && p.isOnline() ? p : null; }
    @Override public World getWorld(String name) { return worlds.get(name); }
    @Override public Inventory createInventory(InventoryHolder holder, int size, String title) { return new StandInInventory(holder, size, title); }
    @Override public InventoryView createView(MenuType menu, HumanEntity player, Component title) { return new StandInInventory.Anvil((StandInPlayer) player, ((TextComponent) title).content()); }
    /**
     * Every material gets the same plain meta, air included, where a server gives a
     * material-specific meta and null for air.
     */
    @Override public ItemMeta getItemMeta(Material material) { return new StandInItemMeta(); }

    /** Anyone who has joined keeps their name; an unknown UUID has none. */
    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandInPlayer p : players.values()) if (p.getUniqueId().equals(id)) return p;
        return new OfflinePlayer() {
            @Override public UUID getUniqueId() { return id; }
            @Override public String getName() { return null; }
            @Override public boolean isOnline() { return false; }
        };
    }

    // ---- PluginManager ----
    @Override public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are scanned, and an @EventHandler with the wrong shape is skipped
        // without a message. A server also registers the listener class's non-public handlers and
        // logs a bad signature.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) handlers.add(new Registration(owner, listener, method, info));
        }
    }

    /** Handlers run by priority, LOWEST first, in registration order within one priority. */
    @Override public void callEvent(Event event) {
        // Events are delivered on whichever thread calls, with no check. A server throws when a
        // synchronous event is fired off the main thread.
        List<Registration> ordered = new ArrayList<>(handlers);
        ordered.sort(Comparator.comparing(h -> h.info().priority()));
        for (Registration h : ordered) {
            if (!h.method().getParameterTypes()[0].isInstance(event) || !h.plugin().isEnabled()) continue;
            if (h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try { h.method().invoke(h.listener(), event); }
            catch (InvocationTargetException | IllegalAccessException failure) {
                print("[Server] SEVERE: Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin().getName() + ": " + (failure.getCause() == null ? failure : failure.getCause()));
            }
        }
    }

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }
    @Override public boolean isPluginEnabled(String name) { Plugin p = plugins.get(name); return p != null && p.isEnabled(); }

    @Override public void disablePlugin(Plugin target) {
        if (!target.isEnabled()) return;
        print("[Server] Disabling " + target.getName());
        try { ((JavaPlugin) target).setEnabled(false); }
        catch (Throwable failure) { print("[Server] SEVERE: Error occurred while disabling " + target.getName() + ": " + failure); }
        handlers.removeIf(h -> h.plugin() == target);
        tasks.forEach(t -> { if (t.plugin == target) t.cancel(); });
        services.values().removeIf(s -> s.getPlugin() == target);
    }

    // ---- ServicesManager ----
    @Override public <T> void register(Class<T> service, T provider, Plugin owner, ServicePriority priority) { services.put(service, new RegisteredServiceProvider<>(service, provider, priority, owner)); }
    /**
     * register keeps a single provider per service, the last one given, whatever its priority. A
     * server keeps every provider, and getRegistration returns the one of highest priority.
     */
    @SuppressWarnings("unchecked")
    @Override public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) { return (RegisteredServiceProvider<T>) services.get(service); }

    // ---- BukkitScheduler ----
    @Override public BukkitTask runTask(Plugin owner, Runnable body) { return schedule(owner, body, 1, 0); }
    @Override public BukkitTask runTaskTimer(Plugin owner, Runnable body, long delay, long period) { return schedule(owner, body, Math.max(1, delay), Math.max(1, period)); }
    private synchronized Task schedule(Plugin owner, Runnable body, long delay, long period) { Task task = new Task(owner, body, tick + delay, period); tasks.add(task); return task; }

    /** Runs the tasks due in the next tick, on the calling (server) thread. */
    public void tick() {
        List<Task> due;
        synchronized (this) { tick++; due = tasks.stream().filter(t -> !t.cancelled && t.next <= tick).toList(); }
        for (Task task : due) {
            if (task.cancelled) continue;
            if (task.period > 0) task.next += task.period; else task.cancel();
            try { task.body.run(); }
            catch (Throwable failure) { print("[Server] WARNING: Task of " + task.plugin.getName() + " generated an exception: " + failure); }
        }
        tasks.removeIf(t -> t.cancelled);
    }

    // ---- commands and the console ----
    /** Runs a command line as the sender does, as a server does: unknown commands and executor failures are answered. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = findCommand(words[0]);
        if (command == null) { sender.sendMessage("Unknown command. Type \"/help\" for help."); return false; }
        try { return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length)); }
        catch (RuntimeException failure) {
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            print("[Server] SEVERE: Unhandled exception executing command '" + line + "': " + failure);
            return false;
        }
    }

    private PluginCommand findCommand(String label) {
        // Only command names declared in plugin.yml match, after lowercasing. Aliases and
        // plugin-prefixed labels, which a server also accepts, find nothing.
        for (JavaPlugin p : plugins.values()) if (p.isEnabled() && p.getCommand(label.toLowerCase(Locale.ROOT)) != null) return p.getCommand(label.toLowerCase(Locale.ROOT));
        return null;
    }

    private StandInPlayer known(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> { StandInPlayer p = new StandInPlayer(this, name, new Location(worlds.get("world"), 0.5, 64, 0.5)); p.loadData(); return p; });
    }

    public Player player(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }

    private Block block(World world, String[] w, int from) { return world.getBlockAt(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2])); }

    /** Runs one console line (DESIGN.md's list), then one tick, and returns what was printed meanwhile. */
    public List<String> run(String line) {
        int start = output.size();
        // A tab line keeps its trailing space: it asks for the completions of a new, empty argument.
        try { handle(line.contains(" tab /") ? line.stripLeading() : line.trim()); }
        catch (RuntimeException failure) { print("[Server] cannot run '" + line + "': " + failure.getMessage()); }
        tick();
        return List.copyOf(output.subList(start, output.size()));
    }

    private void handle(String line) {
        if (line.isEmpty()) return;
        String[] w = line.split(" ");
        if (line.startsWith("/")) { dispatch(console, line); return; }
        switch (w[0]) {
            case "join" -> {
                if (player(w[1]) == null) {
                    try { Files.writeString(userCache.toPath(), w[1] + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND); }
                    catch (IOException exception) { throw new UncheckedIOException(exception); }
                }
                StandInPlayer p = known(w[1]);
                if (p.online) return;
                p.online = true;
                // Operator status comes from this join line alone and is not remembered, unlike a
                // server's operator list.
                p.op = w.length > 2 && w[2].equals("op");
                callEvent(new PlayerJoinEvent(p));
                print("[Server] " + p.getName() + " joined");
            }
            case "quit" -> {
                StandInPlayer p = online(w[1]);
                callEvent(new PlayerQuitEvent(p));
                p.closeInventory();
                p.saveData();
                p.online = false;
                print("[Server] " + p.getName() + " left");
            }
            case "perm" -> online(w[1]).permissions.put(w[2], Boolean.parseBoolean(w[3]));
            case "wallet" -> {
                if (economy == null) throw new IllegalStateException("no economy");
                economy.setBalance(player(w[1]).getUniqueId(), Double.parseDouble(w[2]));
            }
            case "setblock" -> block(worlds.get(w[1]), w, 2).setType(Material.valueOf(w[5]));
            case "block" -> print("[block] " + w[1] + " " + w[2] + " " + w[3] + " " + w[4] + ": " + ((StandInWorld.StandInBlock) block(worlds.get(w[1]), w, 2)).describe());
            case "explode" -> {
                World world = worlds.get(w[1]);
                int x = Integer.parseInt(w[2]), y = Integer.parseInt(w[3]), z = Integer.parseInt(w[4]), r = Integer.parseInt(w[5]);
                List<Block> blast = new ArrayList<>();
                // Every non-air block within radius r counts, however resistant, where a server's
                // explosion weighs each block's blast resistance.
                for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
                    Block b = world.getBlockAt(x + dx, y + dy, z + dz);
                    if (dx * dx + dy * dy + dz * dz <= r * r && !b.isEmpty()) blast.add(b);
                }
                EntityExplodeEvent event = new EntityExplodeEvent(new Location(world, x, y, z), blast);
                callEvent(event);
                if (event.isCancelled()) blast.clear();
                blast.forEach(b -> b.setType(Material.AIR));
                print("[Server] explosion removed " + blast.size() + " block(s)");
            }
            case "piston" -> {
                World world = worlds.get(w[1]);
                BlockFace face = BlockFace.valueOf(w[5]);
                List<Block> moved = new ArrayList<>();
                // A row of more than 12 blocks is cut at 12 and still pushed, and no block is
                // treated as immovable. A server's piston refuses to extend in such cases.
                for (Block b = block(world, w, 2); !b.isEmpty() && moved.size() < 12; b = b.getRelative(face)) moved.add(b);
                BlockPistonExtendEvent event = new BlockPistonExtendEvent(block(world, w, 2).getRelative(face.getOppositeFace()), moved, face);
                callEvent(event);
                if (event.isCancelled()) { print("[Server] piston cancelled"); return; }
                for (int i = moved.size() - 1; i >= 0; i--) { Block from = moved.get(i); from.getRelative(face).setBlockData(from.getBlockData(), false); from.setType(Material.AIR); }
                print("[Server] piston moved " + moved.size() + " block(s)");
            }
            case "tick" -> { for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) tick(); }
            default -> playerLine(online(w[0]), w, line);
        }
    }

    private StandInPlayer online(String name) {
        StandInPlayer p = players.get(name.toLowerCase(Locale.ROOT));
        if (p == null || !p.online) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private void playerLine(StandInPlayer p, String[] w, String line) {
        String rest = line.substring(line.indexOf(' ') + 1);
        String text = rest.indexOf(' ') < 0 ? "" : rest.substring(rest.indexOf(' ') + 1);
        if (w[1].startsWith("/")) { p.performCommand(rest); return; }
        switch (w[1]) {
            case "tab" -> {
                String[] words = text.replaceFirst("^/", "").split(" ", -1);
                PluginCommand command = findCommand(words[0]);
                String[] args = words.length > 1 ? Arrays.copyOfRange(words, 1, words.length) : new String[]{""};
                print("[" + p.getName() + "] tab: " + (command == null ? List.of() : command.tabComplete(p, words[0], args)));
            }
            // Only the event is fired: items do not move afterwards even when it stays
            // uncancelled, unlike a click on a server.
            case "click" -> callEvent(new InventoryClickEvent(p.getOpenInventory(), Integer.parseInt(w[2]), ClickType.LEFT));
            case "type" -> {
                if (!(p.getOpenInventory() instanceof StandInInventory.Anvil anvil)) throw new IllegalStateException("no anvil open");
                anvil.renameText = text;
                PrepareAnvilEvent event = new PrepareAnvilEvent(anvil, null);
                callEvent(event);
                anvil.getTopInventory().setItem(2, event.getResult());
            }
            case "chat" -> {
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, p, text);
                Thread thread = new Thread(() -> callEvent(event), "Async Chat Thread");
                thread.start();
                try { thread.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                // The event's format and recipients are ignored, and every online player gets the
                // fixed <name> message form.
                if (!event.isCancelled()) getOnlinePlayers().forEach(to -> to.sendMessage("<" + p.getName() + "> " + event.getMessage()));
            }
            case "close" -> p.closeInventory();
            case "show" -> {
                InventoryView view = p.getOpenInventory();
                print("[" + p.getName() + "] == " + view.getTitle());
                Inventory top = view.getTopInventory();
                for (int slot = 0; slot < top.getSize(); slot++) {
                    ItemStack item = top.getItem(slot);
                    if (item != null && item.getType() != Material.GRAY_STAINED_GLASS_PANE) print("[" + p.getName() + "]   " + slot + ": " + describe(item));
                }
            }
            case "inv" -> {
                print("[" + p.getName() + "] hand: " + describe(p.getInventory().getItem(0)));
                for (int slot = 1; slot < 36; slot++) if (p.getInventory().getItem(slot) != null) print("[" + p.getName() + "]   " + slot + ": " + describe(p.getInventory().getItem(slot)));
            }
            case "hold" -> p.getInventory().setItemInMainHand(new ItemStack(Material.valueOf(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 1));
            case "tp" -> { p.location = new Location(worlds.get(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5])); p.facing = BlockFace.valueOf(w[6]); }
            case "gamemode" -> p.gameMode = GameMode.valueOf(w[2]);
            case "use" -> {
                ItemStack hand = p.getInventory().getItemInMainHand();
                callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, hand.getType().isAir() ? null : hand, block(p.getWorld(), w, 2), BlockFace.valueOf(w[5]), EquipmentSlot.HAND));
            }
            case "break" -> {
                Block target = block(p.getWorld(), w, 2);
                BlockBreakEvent event = new BlockBreakEvent(target, p);
                callEvent(event);
                // The block becomes air with no drops or experience, where a server drops the
                // block's items unless the event turns drops off.
                if (!event.isCancelled()) { print("[Server] " + p.getName() + " broke " + target.getType()); target.setType(Material.AIR); }
            }
            default -> throw new IllegalArgumentException("unknown line");
        }
    }

    /** Disables every plugin, the last loaded first, as a stopping server does. */
    public void stop() {
        List<JavaPlugin> loaded = new ArrayList<>(plugins.values());
        for (int i = loaded.size() - 1; i >= 0; i--) disablePlugin(loaded.get(i));
        players.values().stream().filter(StandInPlayer::isOnline).forEach(StandInPlayer::saveData);
        try { for (StandInWorld world : worlds.values()) world.save(new File(root, "worlds/" + world.getName() + ".yml")); }
        catch (IOException exception) { throw new UncheckedIOException(exception); }
        print("[Server] Stopped");
        Logger.getLogger("").removeHandler(logHandler);
    }

    /** The console: reads lines until stop or the end of input. The argument no-vault leaves Vault and the economy out. */
    public static void main(String[] args) throws Exception {
        boolean vault = !List.of(args).contains("no-vault");
        StandInServer server = new StandInServer(new File("run"), vault ? new WalletEconomy() : null, System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            System.out.println("> " + line);
            server.run(line);
        }
        server.stop();
    }
}
