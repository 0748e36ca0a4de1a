/*
 * Stand-in for the Bukkit API's JavaPluginLoader: loads a plugin jar in a class loader of its own,
 * reads main, name and commands from its plugin.yml, and hands the plugin its data folder under
 * the plugins folder.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.command.PluginCommand;
import org.yaml.snakeyaml.Yaml;

/** Turns a plugin jar into a constructed, not yet enabled, plugin. */
public final class JavaPluginLoader {

    public JavaPlugin loadPlugin(File jar, File pluginsFolder) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException(jar + " has no plugin.yml");
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        Class<?> main = Class.forName(String.valueOf(description.get("main")), true, loader);
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();

        Map<String, PluginCommand> commands = new LinkedHashMap<>();
        if (description.get("commands") instanceof Map<?, ?> declared) {
            for (Object command : declared.keySet()) {
                commands.put(command.toString(), new PluginCommand(command.toString(), plugin));
            }
        }
        plugin.init(name, new File(pluginsFolder, name), commands);
        return plugin;
    }
}
