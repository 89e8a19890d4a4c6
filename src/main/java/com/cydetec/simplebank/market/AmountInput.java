/*
 * Collects a line of text from a player and hands it to a caller's callback, either through an
 * anvil rename screen or through the player's next chat message. anvil opens the screen and
 * registers it per player; prepare, click and drag keep the screen inert except for the output
 * slot, which reads the rename text; close and quit drop the registration. chat stores a timed
 * prompt that the chat handler consumes once. Both paths run the callback on the main server
 * thread and show any exception message to the player in red.
 */
package com.cydetec.simplebank.market;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MenuType;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.plugin.java.JavaPlugin;

public final class AmountInput implements Listener {
    private final JavaPlugin plugin;
    /**
     * Pending chat prompts keyed by player; a concurrent map because the chat handler runs off the
     * main thread.
     */
    private final Map<UUID, Pending> chat = new ConcurrentHashMap<>();
    private record Pending(long expires, Consumer<String> submit) {}
    /**
     * One open anvil prompt; used is set on the first output click so a second click before the
     * scheduled task runs cannot submit twice.
     */
    private static final class TextBox { final AnvilView view; final Consumer<String> submit; boolean used; TextBox(AnvilView v, Consumer<String> s) { view=v; submit=s; } }
    private final Map<UUID, TextBox> boxes = new HashMap<>();
    /**
     * Matches by view identity, so an entry left from an earlier screen is ignored for any other
     * inventory the player has open.
     */
    private TextBox box(InventoryView view) { TextBox b = boxes.get(view.getPlayer().getUniqueId()); return b != null && b.view == view ? b : null; }

    public AmountInput(JavaPlugin plugin) { this.plugin = plugin; }

    public void anvil(Player player, String title, String display, Consumer<String> submit) {
        AnvilView view = MenuType.ANVIL.builder().title(Component.text(title)).checkReachable(false).build(player);
        player.openInventory(view);
        // If another listener cancelled the open, the player has some other view; throwing here
        // happens before any box is registered.
        if (player.getOpenInventory() != view) throw new IllegalStateException("Amount screen could not open; use the chat amount button");
        TextBox box = new TextBox(view, submit);
        boxes.put(player.getUniqueId(), box);
        ItemStack nameTag = new ItemStack(Material.PAPER);
        ItemMeta nameTagMeta = nameTag.getItemMeta(); nameTagMeta.setDisplayName(display); nameTag.setItemMeta(nameTagMeta);
        // Slot 0 is the left input; its display name is the starting text of the rename field.
        view.getTopInventory().setItem(0, nameTag);
        view.setRepairCost(0);
        player.sendMessage(ChatColor.YELLOW + "Edit the text field, then select the output on the right. Close to cancel.");
    }

    public void chat(Player player, String prompt, Consumer<String> submit) {
        player.closeInventory();
        chat.put(player.getUniqueId(), new Pending(System.currentTimeMillis() + 120_000L, submit));
        player.sendMessage(ChatColor.YELLOW + prompt + " Type cancel to stop (2 minutes).");
    }
    @EventHandler public void prepare(PrepareAnvilEvent event) {
        if (box(event.getView()) == null) return;
        ItemStack apply = new ItemStack(Material.LIME_DYE); ItemMeta applyMeta = apply.getItemMeta(); applyMeta.setDisplayName(ChatColor.GREEN + "Use entered value"); apply.setItemMeta(applyMeta);
        // The repair cost is zeroed again because preparing the anvil can recalculate it.
        event.setResult(apply); event.getView().setRepairCost(0);
    }

    @EventHandler public void click(InventoryClickEvent event) {
        // Every click inside the prompt is cancelled, so no item can be taken from or placed into
        // it.
        TextBox box = box(event.getView()); if (box == null) return; event.setCancelled(true);
        // Raw slot 2 is the anvil output slot
        if (!(event.getWhoClicked() instanceof Player player) || box.used || event.getRawSlot() != 2) return;
        String value = ((AnvilView) event.getView()).getRenameText(); box.used = true;
        // The task checks the same view is still open, since the player may have closed it in the
        // meantime. Closing fires the close handler, which removes this box before the callback
        // runs, so a callback that opens a new prompt keeps its own entry.
        Bukkit.getScheduler().runTask(plugin, () -> { if (!player.isOnline() || player.getOpenInventory() != box.view) return; player.closeInventory(); try { box.submit.accept(value); } catch (Exception e) { player.sendMessage(ChatColor.RED + e.getMessage()); } });
    }
    @EventHandler public void drag(InventoryDragEvent event) { if (box(event.getView()) != null) event.setCancelled(true); }
    /**
     * LOWEST priority lets this handler cancel the message before other chat listeners see it;
     * remove makes each prompt answerable once.
     */
    @EventHandler(priority = EventPriority.LOWEST) public void chat(AsyncPlayerChatEvent event) {
        Pending pending = chat.remove(event.getPlayer().getUniqueId()); if (pending == null || pending.expires < System.currentTimeMillis()) return;
        event.setCancelled(true); String message = event.getMessage();
        // Expiry is only checked when the player next chats; an expired entry is dropped and the
        // message goes out as normal chat. "cancel" matches in any case. The callback runs on the
        // main thread.
        Bukkit.getScheduler().runTask(plugin, () -> { Player player = event.getPlayer(); if (!player.isOnline()) return; if (message.equalsIgnoreCase("cancel") || pending.expires < System.currentTimeMillis()) { player.sendMessage(ChatColor.YELLOW + "Entry cancelled or expired."); return; } try { pending.submit.accept(message); } catch (Exception e) { player.sendMessage(ChatColor.RED + e.getMessage()); } });
    }
    @EventHandler public void close(InventoryCloseEvent event) {
        TextBox box = box(event.getView()); if (box == null) return;
        boxes.remove(event.getPlayer().getUniqueId());
        // Clearing the top inventory removes the paper so it is not handed to the player when the
        // screen closes.
        box.view.getTopInventory().clear();
    }
    /**
     * Drops both kinds of prompt, so a rejoining player starts with neither.
     */
    @EventHandler public void quit(PlayerQuitEvent event) { chat.remove(event.getPlayer().getUniqueId()); TextBox box = boxes.remove(event.getPlayer().getUniqueId()); if (box != null) box.view.getTopInventory().clear(); }
}
