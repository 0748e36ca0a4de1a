/*
 * Stand-in for the Bukkit API's JavaPlugin: the base of a plugin's main class. JavaPluginLoader
 * gives it its name, data folder and commands right after constructing it.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

/** A plugin written in Java. */
public abstract class JavaPlugin implements Plugin {
    private String name;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands = Map.of();

    final void init(String name, File dataFolder, Map<String, PluginCommand> commands) {
        this.name = name;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(name);
        this.commands = commands;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    /** The command of that name from plugin.yml, or null when plugin.yml does not declare it. */
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    /** Every command this plugin declared, by name. */
    public Map<String, PluginCommand> getCommands() {
        return commands;
    }
}
