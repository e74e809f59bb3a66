// Stand-in for the Bukkit API's plug-in manager, not the real one: it loads each plug-in by its plugin.yml,
// enables and disables it, and knows which plug-in declares which command.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import ru.tehkode.permissions.bukkit.PermissionsEx;

public class PluginManager {
    private final File pluginsFolder;
    private final Map<String, JavaPlugin> enabled = new LinkedHashMap<>();
    private final Map<String, JavaPlugin> commands = new HashMap<>();

    public PluginManager(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
    }

    /** Loads the plug-in in a jar (or a folder of classes) with a class loader of its own, and enables it. */
    public JavaPlugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        Map<?, ?> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main")))
                .getDeclaredConstructor().newInstance();
        plugin.initialize(name, new File(pluginsFolder, name));
        if (description.get("commands") instanceof Map) {
            for (Object command : ((Map<?, ?>) description.get("commands")).keySet()) {
                commands.put(String.valueOf(command).toLowerCase(), plugin);
            }
        }
        enabled.put(name, plugin);
        // Bukkit's loadPlugin only loads; enabling is a separate step there.
        plugin.onEnable();
        return plugin;
    }

    /** PermissionsEx counts as enabled while its permissions.yml is there. */
    public boolean isPluginEnabled(String name) {
        return enabled.containsKey(name) || name.equals("PermissionsEx") && PermissionsEx.permissionsFile().isFile();
    }

    public JavaPlugin getCommandPlugin(String label) {
        return commands.get(label.toLowerCase());
    }

    public void disablePlugins() {
        for (JavaPlugin plugin : enabled.values()) {
            // Only onDisable is called; Bukkit's plug-in manager also cancels the plug-in's
            // scheduled tasks and unregisters its listeners when disabling it.
            plugin.onDisable();
        }
        enabled.clear();
        commands.clear();
    }
}
