/*
 * Stand-in for the Bukkit API's PluginCommand: a command declared in a plugin's plugin.yml, run
 * by the executor and completed by the tab completer that the plugin sets.
 */
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** A command owned by a plugin. */
public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Runs the command; false when no executor is set or it refused. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    /** The completions, or none when no completer is set. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, alias, args);
    }
}
