// Stand-in for the Bukkit API's plug-in base class, not the real one: config.yml lives in plugins/<name>/.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
    private String name;
    private File configFile;
    private FileConfiguration config;

    /** Called by the server's plug-in manager as it loads the plug-in. */
    public final void initialize(String pluginName, File dataFolder) {
        name = pluginName;
        configFile = new File(dataFolder, "config.yml");
    }

    public String getName() {
        return name;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            try {
                // Unlike Bukkit, this takes no defaults from a config.yml inside the plug-in.
                config = FileConfiguration.load(configFile);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Could not save " + configFile, e);
        }
    }
}
