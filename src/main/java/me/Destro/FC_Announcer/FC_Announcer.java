/*
 * Runs a Bukkit plugin that broadcasts rotating announcement lines held by a shared
 * AnnouncementGroup. onEnable builds that group, then either migrates the config version or writes
 * the defaults, and calls reload. reload rebuilds the arrays, cancels every plugin task and
 * schedules one repeating sync task per active group. Each task calls broadcastMessage, which
 * steps through currentLine for its group and sends the line to players permitted by
 * PermissionsEx. onCommand dispatches the /announcer sub-commands, most of which change the config
 * through ag and then reload. The static ag, currentLine and tid are shared by all of these paths,
 * and playerSender holds the sender for reply messages.
 */
package me.Destro.FC_Announcer;

import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import ru.tehkode.permissions.PermissionUser;
import ru.tehkode.permissions.bukkit.PermissionsEx;

public class FC_Announcer extends JavaPlugin {

    public final Logger log = Logger.getLogger("Minecraft");
    public final double currentPluginVersion = 1.0;
    public static final int minimumAnnouncementLength = 1;
    /**
     * cap bounds both group numbers and line numbers, and sizes every array in AnnouncementGroup.
     */
    public static final int cap = 1000; // Amount of groups and lines allowed
    public static AnnouncementGroup ag; 
    /**
     * currentLine and tid are indexed by group position and resized to the announcement count on
     * every reload; tid holds each group's repeating task id.
     */
    public static int[] currentLine;
    public static int[] tid;
    public static int permissionsExCheckTid;
    public static int loopCounter;
    FileConfiguration config;
    String broadcastTag = "";
    /**
     * Holds the sender of the latest command; help, list and success messages all go to it.
     */
    CommandSender playerSender;

    @Override
    public void onDisable() {
        log.info("[FC_Announcer] Disabled Successfully");
    }

    @Override
    public void onEnable() {
        config = getConfig();
        // This is built before the config check, so its initialize loads whatever is already
        // stored. The reload below loads again after firstRun or the migration has changed the
        // config.
        ag = new AnnouncementGroup(this);

        if (config.getBoolean("configCreated")) {
            // Update the current config here! This is called only on startup. Use reload() for variable references.

            if (config.getDouble("version") == 3.00) {
                config.set("version", 3.01);
            } else if (config.getDouble("version") == 3.01) {
                config.set("version", 3.02);
            }
        } else // Called only when the config is not created yet, most likely upon initial installation.
        {
            firstRun();
        }

        broadcastTag = config.getString("BroadcastTag");
        reload();

        // Runs every 100 ticks with no delay. After five checks without PermissionsEx enabled
        // (loopCounter > 4), it cancels only itself. Any later reload or "off all" also cancels
        // it, since those cancel every task of this plugin.
        permissionsExCheckTid = Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
            public void run() {
                if (!Bukkit.getServer().getPluginManager().isPluginEnabled("PermissionsEx")) {
                    log.warning("[FC_Announcer] Checking for PermissionsEx.");
                    loopCounter++;
                }
                if (loopCounter > 4) {
                    log.warning("[FC_Announcer] PermissionsEx plugin not found. Stopping FC_Announcer.");
                    Bukkit.getServer().getScheduler().cancelTask(permissionsExCheckTid);
                }
            }
        }, 0, 100);

        log.info("[FC_Announcer] Enabled Successfully");
    }

    /*
     * Writes the default configuration and the default announcement. Placed in the 0th group position.
     */
    public void firstRun() {
        config = getConfig();
        config.options().header("These are configuration variables");
        config.set("configCreated", true);
        config.set("version", 3.02);
        config.set("BroadcastTag", "&b[&3FC_Announcer&b]&f ");
        config.set("autoEnable", true);

        ag.createNewAnnouncement(0, 0, "&bThis is the default UltraAnnouncer announcement! Type &3/announcer&b for help!");

        saveConfig();
    }

    /*
     * General reset. Reloads the announcement groups (not to be confused with bukkit scheduling tasks),
     * cancels all plugin tasks and starts announcing again.
     */
    public void reload() {
        int ac = 0;
        ag.initialize();
        ac = ag.getAnnouncementCount();
        // tid starts at 0 for every group, so the first startAnnouncement call cancels task id 0
        // before scheduling.
        currentLine = new int[ac];
        tid = new int[ac]; // Task Id
        for (int i = 0; i < ac; i++) {
            currentLine[i] = 0;
            tid[i] = 0;
        }
        // Cancelling comes after initialize and before beginAnnouncing, so only the tasks from the
        // previous layout are stopped and the new ones survive.
        Bukkit.getScheduler().cancelTasks(this); // <~~~~ CANCEL ALL!
        beginAnnouncing();
    }

    /*
     * Base level of beginning the announcing process.
     * Called in reload();
     * - Starts an announcer task for every active group.
     */
    public void beginAnnouncing() {
        config = getConfig();

        // With autoEnable true, every group with at least one line is switched on and saved as
        // active. A group turned off by command is therefore on again after the next reload.
        if (config.getBoolean("autoEnable")) {
            ag.handleAutoEnable();
        }

        if (ag.getAnnouncementCount() > 0) {
            for (int i = 0; i < ag.getAnnouncementCount(); i++) {
                if (ag.getIsActive(i)) {
                    tid[i] = startAnnouncement(tid[i], i);
                }
            }
        } else {
            log.info("[FC_Announcer] There are no announcements to display.");
        }
    }

    /*
     * group: which group to announce. (group 0 is first)
     * taskID: previous task of the group, which is cancelled.
     * - Repeats every interval of the group (in seconds) and returns the new task id.
     */
    public int startAnnouncement(int taskID, int group) {
        config = getConfig();
        final int currentGroup = group;
        // Cancelling the previous id first keeps a group from having two repeating tasks.
        Bukkit.getScheduler().cancelTask(taskID);
        // The interval is in seconds and Bukkit runs 20 ticks per second, so 60 s gives a period
        // of 1200 ticks. The zero delay sends the first line at once.
        taskID = Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
            public void run() {
                broadcastMessage(currentGroup);
            }
        }, 0, ag.getInterval(group) * 20);
        return taskID;
    }

    /*
     * - Permissions Support
     */
    public void broadcastMessage(int group) {
        config = getConfig();
        String line = ag.getLine(group, currentLine[group]);
        if (line == null || (line.equals(""))) // The end, therefore reset currentLine and continue like normal
        {
            currentLine[group] = 0;
            line = ag.getLine(group, currentLine[group]);
        }

        if (line != null) {
            // The broadcast tag is prefixed before parsing, so its colour codes are converted too.
            line = parseColors(broadcastTag + line);
            Player[] onlinePlayers = getServer().getOnlinePlayers();

            for (Player player : onlinePlayers) {
                PermissionUser playerUser = PermissionsEx.getUser(player);
                // Permission nodes use the group position, not the config group number. A player
                // needs view.<position> and must lack ignore.<position>.
                if (playerUser.has("FC_Announcer.view." + group)) {
                    if (playerUser.has("FC_Announcer.ignore." + group)) {
                        continue;
                    }
                    player.sendMessage(line);
                }
            }

            currentLine[group]++;
        } else {
            log.info("[FC_Announcer] No announcements, please disable all groups and autoenable if you don't want to see this message. Or add announcements :)");
        }
    }

    /*
     * All commands for the FC_Announcer plugin.
     * - Integer.valueOf parses String to Int if it is able.
     * - Simple checks for each command specific needs.
     */
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] arguments) {
        config = getConfig();
        // Copying into an array of at least 50 makes absent arguments read as null instead of
        // throwing, which every check below relies on.
        String args[] = new String[Math.max(50, arguments.length)];
        boolean success = true;
        playerSender = sender;

        for (int i = 0; i < arguments.length; i++) {
            args[i] = arguments[i];
        }
        if (commandLabel.equalsIgnoreCase("announcer")) {
            if (args[0] == null) {
                commandHelp();
                return true;
            }

            if (args[0].equalsIgnoreCase("list")) {
                if (args[1] == null) {
                    commandList("0");
                } else {
                    commandList(args[1]);
                }
                return true;
            }

            // deleteall is matched before the args[1] check, so it needs no further argument.
            if (args[0].equalsIgnoreCase("deleteall")) {
                commandDeleteAll(args[1]);
                return true;
            }

            // Every remaining sub-command needs at least one argument; without it, the help is
            // shown instead.
            if (args[1] == null) {
                commandHelp();
                return true;
            }

            if (args[0].equalsIgnoreCase("off")) {
                success = commandOff(args[1]);
            } else if (args[0].equalsIgnoreCase("on")) {
                success = commandOn(args[1]);
            } else if (args[0].equalsIgnoreCase("set")) {
                success = commandSet(args);
            } else if (args[0].equalsIgnoreCase("delete")) {
                success = commandDelete(args[1], args[2]);
            } else if (args[0].equalsIgnoreCase("interval")) {
                success = commandInterval(args[1], args[2]);
            } else if (args[0].equalsIgnoreCase("help")) {
                commandHelp();
            } else {
                sender.sendMessage("Bad sub-command entered, type: \"/announcer help\" for help.");
            }

            // Help and unknown sub-commands leave success true, so only a failed on, off, set,
            // delete or interval prints this error.
            if (!success) {
                sender.sendMessage(ChatColor.RED + "Failed to perform command.");
            }
            return true;
        }
        return false;
    }

    /*
     * - Checks for an integer
     * - Sends "off" command to base level list
     */
    public boolean commandOff(String group) {
        int inputGroup = -1;
        // "all" skips parsing, and any other non-integer fails the command.
        if (!group.equalsIgnoreCase("all")) {
            try {
                inputGroup = Integer.valueOf(group);
            } catch (NumberFormatException e) {
                return false;
            }
        }

        if (group.equalsIgnoreCase("all")) {
            // Cancelling every plugin task also stops the PermissionsEx check.
            Bukkit.getScheduler().cancelTasks(this);
            for (int i = 0; i < ag.getAnnouncementCount(); i++) {
                ag.setIsActive(i, false);
            }
        } else {
            // Turning off a group that is already inactive counts as a failure.
            if (ag.getIsActive(inputGroup)) {
                Bukkit.getServer().getScheduler().cancelTask(tid[inputGroup]);
                ag.setIsActive(inputGroup, false);
            } else {
                return false;
            }

        }
        sendsuccess();
        saveConfig();
        return true;
    }

    /*
     * - Checks for an integer
     * - Sends "on" command to base level list
     */
    public boolean commandOn(String group) {
        int inputGroup = -1;
        if (!group.equalsIgnoreCase("all")) {
            try {
                inputGroup = Integer.valueOf(group);
            } catch (NumberFormatException e) {
                return false;
            }
        }

        if (group.equalsIgnoreCase("all")) {
            for (int i = 0; i < ag.getAnnouncementCount(); i++) {
                ag.setIsActive(i, true);
                tid[i] = startAnnouncement(tid[i], i);
            }
        } else {
            // Positions at or past the announcement count, and groups already active, are
            // rejected.
            if (inputGroup >= ag.getAnnouncementCount() || ag.getIsActive(inputGroup)) {
                return false;
            } else {
                ag.setIsActive(inputGroup, true);
                tid[inputGroup] = startAnnouncement(tid[inputGroup], inputGroup);
            }
        }

        sendsuccess();
        saveConfig();
        return true;
    }

    /*
     * - Makes sure arguments are valid.
     * - Joins all user input from index 3 and above into one message String.
     * - Sends command to base level list
     */
    public boolean commandSet(String args[]) {
        config = getConfig();
        int arrayLength = args.length;
        int group, line;
        String message = "";

        if (args[1] == null) {
            return false;
        }
        if (args[2] == null) {
            return false;
        }
        if (args[3] == null) {
            return false;
        }
        try {
            group = Integer.parseInt(args[1]);
            line = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            return false;
        }

        // Words from index 3 on are joined with single spaces, skipping the null padding; for "set
        // 0 2 Hello world" the message is "Hello world". group is a position and line is a config
        // line key.
        for (int i = 3; i < arrayLength; i++) {
            if (i == 3) {
                message = args[i];
            } else if (args[i] != null) {
                message += " " + args[i];
            }
        }
        ag.setLine(message, group, line);
        sendsuccess();
        saveConfig();
        // setLine only writes to the config, so reload is what picks up the new text and restarts
        // every task.
        reload();
        return true;
    }

    public boolean commandDeleteAll(String group) {
        // Positions are cleared from the last one down because each clearAnnouncement
        // re-initializes and recompacts trueGroup. Going downward leaves the lower positions
        // unchanged.
        for (int i = ag.getAnnouncementCount() - 1; i >= 0; i--) {
            ag.clearAnnouncement(ag.trueGroup[i]);
        }
        reload();
        sendsuccess();
        return true;
    }

    public boolean commandDelete(String group, String line) {
        config = getConfig();

        try {
            // group is a position and line is the config line key that list prints.
            ag.clearLine(Integer.parseInt(group), Integer.parseInt(line));
        } catch (NumberFormatException e) {
            return false;
        }

        reload(); // Clears all plugin occurences to make sure no bad references remain.
        sendsuccess();
        saveConfig();
        return true;
    }

    /*
     * - Checks for valid integer
     * - Ensures the group intended to be read is within range though not concerned readily about the accuracy.
     *   This is simply a time saver check.
     * - Sends command to base level list
     */
    public void commandList(String group) {
        config = getConfig();
        String message = "";
        int intGroup, listCounter = 0;
        try {
            intGroup = Integer.parseInt(group);
            // An out-of-range group ends silently with no message, while a non-number falls back
            // to group 0.
            if (intGroup >= cap || intGroup < 0) {
                return;
            }
        } catch (NumberFormatException e) {
            group = "0";
            intGroup = 0;
        }
        // i is the ordinal of a nonblank line, but the printed number is the config line key from
        // trueLine, so a group holding keys 0 and 3 lists #0 and #3.
        for (int i = 0; i < ag.getTotalLines(intGroup); i++) {
            message = ag.getLine(intGroup, i);
            if (message != null && !message.equals("") && !message.equals("null")) {
                message = parseColors(message);
                if (ag.getIsActive(intGroup)) {
                    playerSender.sendMessage(ChatColor.DARK_GREEN + "#" + String.valueOf(ag.trueLine[ag.trueGroup[intGroup]][i]) + " [On] [" + ag.getInterval(intGroup) + "]: " + ChatColor.WHITE + message);
                } else {
                    playerSender.sendMessage(ChatColor.DARK_GREEN + "#" + String.valueOf(ag.trueLine[ag.trueGroup[intGroup]][i]) + " [Off] [" + ag.getInterval(intGroup) + "]: " + ChatColor.WHITE + message);
                }
                listCounter++;
            }
        }
        if (listCounter == 0) {
            playerSender.sendMessage(ChatColor.DARK_GREEN + "There are currently no announcements stored in this group.");
        }
    }

    /*
     * Because this is just a time saver command, there is no check to see if the group
     * actually exists. Just parameter checks involved.
     */
    public boolean commandInterval(String group, String interval) {
            config = getConfig();
            int intGroup, intInterval;
            try{
                    intGroup = Integer.parseInt(group);
                    intInterval = Integer.parseInt(interval);
            } catch(NumberFormatException e )
            {
                return false;
            }

            if(intGroup >= cap || intGroup < 0)
            {
                    return false;
            }

            // Only positive intervals are accepted. setInterval writes only the config, so reload
            // is what loads the new value and reschedules the task.
            if(intInterval > 0)
            {
                    ag.setInterval(intGroup, intInterval);
                    sendsuccess();
                    reload();
                    return true;
            }
            else
            return false;
    }
    
    public void commandHelp() {

        playerSender.sendMessage("");
        playerSender.sendMessage(ChatColor.GREEN + "~~ " + ChatColor.GOLD + "Help for FC_Announcer!" + ChatColor.GREEN + " ~~");
        playerSender.sendMessage("");
        playerSender.sendMessage(ChatColor.GOLD + "/announcer" + ChatColor.YELLOW + " help | Displays this help!");
        playerSender.sendMessage(ChatColor.GOLD + "/announcer" + ChatColor.YELLOW + " on [group] |" + ChatColor.GREEN + " Enables Group.");
        playerSender.sendMessage(ChatColor.GOLD + "/announcer" + ChatColor.YELLOW + " off [group] |" + ChatColor.GREEN + " Disables Group.");
        playerSender.sendMessage(ChatColor.GOLD + "/announcer" + ChatColor.YELLOW + " delete [group] [line] |" + ChatColor.GREEN + " Deletes line of group.");
        playerSender.sendMessage(ChatColor.GOLD + "/announcer" + ChatColor.YELLOW + " deleteall |" + ChatColor.GREEN + " Deletes ALL groups.");
        playerSender.sendMessage(ChatColor.GOLD + "/announcer" + ChatColor.YELLOW + " list [group] | List Annnouncements in Group.");
        playerSender.sendMessage(ChatColor.GOLD + "/announcer" + ChatColor.YELLOW + " set [group] [line] [msg1] [msg2] [msg3] ...");
        playerSender.sendMessage(ChatColor.GREEN + "- Sets announcement at specified group and line to msg.");
        playerSender.sendMessage(ChatColor.GOLD + "/announcer" + ChatColor.YELLOW + " interval [group] [interval in seconds] ...");
        playerSender.sendMessage(ChatColor.GREEN + "- Allows you to change how often an announcement occurs.");
        playerSender.sendMessage("");
    }

    public String parseColors(String line) {

        // replaceAll takes a regex, but these patterns hold no special characters. Only lowercase
        // a to f are converted, so "&A" stays as typed.
        line = line.replaceAll("&0", ChatColor.BLACK + "");
        line = line.replaceAll("&1", ChatColor.DARK_BLUE + "");
        line = line.replaceAll("&2", ChatColor.DARK_GREEN + "");
        line = line.replaceAll("&3", ChatColor.DARK_AQUA + "");
        line = line.replaceAll("&4", ChatColor.DARK_RED + "");
        line = line.replaceAll("&5", ChatColor.DARK_PURPLE + "");
        line = line.replaceAll("&6", ChatColor.GOLD + "");
        line = line.replaceAll("&7", ChatColor.GRAY + "");
        line = line.replaceAll("&8", ChatColor.DARK_GRAY + "");
        line = line.replaceAll("&9", ChatColor.BLUE + "");
        line = line.replaceAll("&a", ChatColor.GREEN + "");
        line = line.replaceAll("&b", ChatColor.AQUA + "");
        line = line.replaceAll("&c", ChatColor.RED + "");
        line = line.replaceAll("&d", ChatColor.LIGHT_PURPLE + "");
        line = line.replaceAll("&e", ChatColor.YELLOW + "");
        line = line.replaceAll("&f", ChatColor.WHITE + "");

        return line;

    }

    public void sendsuccess() {
        playerSender.sendMessage(ChatColor.GREEN + "Successfully performed command!");
    }
}
