// Stand-in for a Bukkit server, not a real one. Started in a folder with plugins/, it loads and enables each
// plugins/*.jar, takes the online players' names on its command line, runs each console line
// "<player> /<command> [args...]" as that player and "/<command> [args...]" as the console, ticks the
// scheduler 20 times a second on the same thread, prints what a player is sent as "[<player>] <text>" and
// the log (and the console's messages) as "[<level>] <text>", and on "stop" or the end of input disables the
// plug-ins and exits.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private static final long TICK_NANOS = 50_000_000L;
    private final Logger log = Logger.getLogger("Minecraft");
    private final File pluginsFolder;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager;
    private final Player[] players;
    private final CommandSender console = message -> log.info(message);

    public Server(File folder, PrintStream out, String... playerNames) {
        pluginsFolder = new File(folder, "plugins");
        pluginManager = new PluginManager(pluginsFolder);
        players = new Player[playerNames.length];
        for (int i = 0; i < players.length; i++) {
            players[i] = new Player(playerNames[i], out);
        }
        log.setUseParentHandlers(false);
        for (Handler handler : log.getHandlers()) {
            log.removeHandler(handler);
        }
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] " + record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
    }

    public File getPluginsFolder() {
        return pluginsFolder;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Player[] getOnlinePlayers() {
        return players;
    }

    /** Runs one console line, "<player> /<command> [args...]", as that player, or "/<command> [args...]" as the console. */
    public void command(String line) {
        String[] words = line.trim().split("\\s+");
        CommandSender sender = null;
        if (words[0].startsWith("/")) {
            sender = console;
            words = (". " + line.trim()).split("\\s+");
        }
        for (Player player : players) {
            if (player.getName().equalsIgnoreCase(words[0])) {
                sender = player;
            }
        }
        if (sender == null || words.length < 2 || !words[1].startsWith("/")) {
            log.info("Type [<online player>] /<command> [args...], or stop");
            return;
        }
        String label = words[1].substring(1);
        JavaPlugin plugin = pluginManager.getCommandPlugin(label);
        if (plugin == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            // The returned boolean is ignored here; Bukkit, when onCommand returns false, sends
            // the command's usage text from plugin.yml if it has one.
            plugin.onCommand(sender, new Command(), label, Arrays.copyOfRange(words, 2, words.length));
        } catch (RuntimeException e) {
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            log.log(Level.SEVERE, "Exception executing command '" + label + "' in plugin " + plugin.getName(), e);
        }
    }

    public void stop() {
        log.info("Stopping the server");
        pluginManager.disablePlugins();
    }

    public static void main(String[] playerNames) throws Exception {
        Server server = new Server(new File("."), System.out, playerNames);
        File[] jars = server.pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.pluginManager.loadPlugin(jar);
        }
        server.log.info("Players online: " + String.join(", ", playerNames));
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    input.add(line);
                }
            } catch (Exception e) {
                server.log.log(Level.WARNING, "Console closed", e);
            }
            input.add("stop");
        });
        console.setDaemon(true);
        console.start();
        long nextTick = System.nanoTime();
        while (true) {
            String line = input.poll(nextTick - System.nanoTime(), TimeUnit.NANOSECONDS);
            if (line == null) {
                server.scheduler.tick();
                nextTick += TICK_NANOS;
            } else if (line.trim().equalsIgnoreCase("stop")) {
                break;
            } else {
                server.command(line);
            }
        }
        server.stop();
    }
}
