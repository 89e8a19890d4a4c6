// Stand-in for the Paper API (not the real one): a command declared in plugin.yml, run through its executor.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, Plugin owner) { super(name, usage); }
    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** Runs the executor; false from it (or no executor) sends the usage line, as a server does. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        // No permission check here, unlike Bukkit, which refuses a sender lacking the command's
        // permission first.
        if (executor != null && executor.onCommand(sender, this, label, args)) return true;
        if (getUsage() != null && !getUsage().isEmpty()) sender.sendMessage(getUsage().replace("<command>", label));
        return false;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter source = completer != null ? completer : executor instanceof TabCompleter t ? t : null;
        List<String> found = source == null ? null : source.onTabComplete(sender, this, alias, args);
        return found == null ? List.of() : found;
    }
}
