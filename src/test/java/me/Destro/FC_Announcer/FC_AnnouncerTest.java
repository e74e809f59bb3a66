package me.Destro.FC_Announcer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plug-in as built in target/classes, loaded by the stand-in server. */
class FC_AnnouncerTest {
    /** Groups stored as 0, 1 and 5, so group 2 is the one stored as 5; group 0 says its lines every 2 s. */
    private static final String CONFIG = "configCreated: true\nversion: 3.02\nBroadcastTag: '&b[Tag]&f '\nautoEnable: true\n"
            + "Announcement:\n  '0': {isCreated: true, isActive: true, interval: 2, '0': '&aFirst', '1': '&cSecond', '3': Third}\n"
            + "  '1': {isCreated: true, isActive: true, interval: 60, '0': Other}\n"
            + "  '5': {isCreated: true, isActive: true, interval: 60, '0': Last}\n";
    private static final String OK = "[Alice] \u00a7aSuccessfully performed command!";
    private static final String FAILED = "[Alice] \u00a7cFailed to perform command.";
    /**
     * The config's BroadcastTag '&b[Tag]&f ' with each & code turned into a section sign, as put
     * before every broadcast line.
     */
    private static final String TAG = "[Alice] \u00a7b[Tag]\u00a7f ";
    private static final String FIRST = TAG + "\u00a7aFirst";

    /**
     * JUnit gives each test a new empty folder, so no config or permissions file carries over
     * between tests.
     */
    @TempDir
    File folder;
    /**
     * Collects everything players are sent and everything logged; seen counts the characters of
     * its decoded text that run() has already returned.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;
    private int seen;

    /** Alice sees groups 0 and 1, Bob sees 0 but ignores it, Carol sees none; no config: a first start. */
    private void start(String config, boolean permissionsEx) throws Exception {
        if (permissionsEx) {
            write("PermissionsEx/permissions.yml", "users:\n  Alice: {permissions: [FC_Announcer.view.0, FC_Announcer.view.1]}\n"
                    + "  Bob: {permissions: [FC_Announcer.view.0, FC_Announcer.ignore.0]}\n");
        }
        if (config != null) {
            // Written before loading, so onEnable sees an existing config rather than a first
            // start.
            write("FC_Announcer/config.yml", config);
        }
        // UTF-8 with autoflush, matching the decoding in run(), so the section signs come back
        // unchanged.
        server = new Server(folder, new PrintStream(out, true, StandardCharsets.UTF_8), "Alice", "Bob", "Carol");
        server.getPluginManager().loadPlugin(new File("target/classes"));
    }

    private void write(String path, String text) throws IOException {
        File file = new File(folder, "plugins/" + path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /** Alice types each "/announcer <typed>", then the server ticks; returns what it printed since the last call. */
    private String run(int ticks, String... typed) {
        for (String line : typed) {
            server.command("Alice /announcer " + line);
        }
        for (int i = 0; i < ticks; i++) {
            server.getScheduler().tick();
        }
        String all = out.toString(StandardCharsets.UTF_8);
        // Output only grows, so the text past the previous end is exactly what this call's
        // commands and ticks printed.
        String printed = all.substring(seen);
        seen = all.length();
        return printed;
    }

    private FileConfiguration config() throws IOException {
        return FileConfiguration.load(new File(folder, "plugins/FC_Announcer/config.yml"));
    }

    @Test
    void firstStartWritesTheDefaultsAndBroadcastsThem() throws Exception {
        start(null, true);
        // One tick is enough for the first broadcast of the default group.
        String printed = run(1);
        assertTrue(printed.contains("[INFO] [FC_Announcer] Enabled Successfully"));
        assertTrue(printed.contains("[Alice] \u00a7b[\u00a73FC_Announcer\u00a7b]\u00a7f \u00a7bThis is the default"));
        assertTrue(Files.readString(new File(folder, "plugins/FC_Announcer/config.yml").toPath())
                .startsWith("# These are configuration variables\n"));
        FileConfiguration config = config();
        assertTrue(config.getBoolean("configCreated") && config.getBoolean("autoEnable"));
        assertEquals(3.02, config.getDouble("version"));
        assertEquals("&b[&3FC_Announcer&b]&f ", config.getString("BroadcastTag"));
        // Map.equals ignores key order, and SnakeYAML reads 60 and 1 back as Integer, matching the
        // boxed values here.
        assertEquals(Map.of("isCreated", true, "isActive", true, "interval", 60, "totalLines", 1, "0",
                "&bThis is the default UltraAnnouncer announcement! Type &3/announcer&b for help!"), config.get("Announcement.0"));
    }

    @Test
    void laterStartKeepsTheConfigAndUpdatesItsVersion() throws Exception {
        start(CONFIG.replace("version: 3.02", "version: 3.0"), true);
        // The stored version 3.0 is rewritten as 3.01, while the groups, including the one stored
        // as '5', are kept.
        assertEquals(3.01, config().getDouble("version"));
        assertEquals("Last", config().getString("Announcement.5.0"));
    }

    @Test
    void withoutPermissionsExItChecksFiveTimesThenStops() throws Exception {
        start(CONFIG, false);
        // 2000 ticks are 100 seconds of server time.
        String printed = run(2000);
        // n matches split the text into n + 1 pieces. The output ends with the warning, not a
        // match, so no trailing empty piece is dropped and pieces minus one is the count.
        assertEquals(5, printed.split("\\[FC_Announcer\\] Checking for PermissionsEx\\.").length - 1);
        assertTrue(printed.endsWith("[WARNING] [FC_Announcer] PermissionsEx plugin not found. Stopping FC_Announcer.\n"));
    }

    @Test
    void broadcastsEachLineInTurnOnlyToThoseWhoMaySeeIt() throws Exception {
        start(CONFIG, true);
        // Tick 1 says group 0's line '0'. Bob ignores group 0 and Carol may see no group, so
        // neither is sent anything.
        String printed = run(1);
        assertTrue(printed.contains(FIRST + "\n"));
        assertFalse(printed.contains("[Bob]") || printed.contains("[Carol]"));
        // Group 0's interval is 2 s, which is 40 ticks: ticks 2 to 40 say nothing, and tick 41
        // says line '1'.
        assertFalse(run(39).contains("[Alice]"));
        assertTrue(run(1).contains(TAG + "\u00a7cSecond"));
        assertTrue(run(40).contains(TAG + "Third"));
        // Tick 81 said line '3'; tick 121 wraps back to line '0', passing over line number 2,
        // which is not stored.
        printed = run(40);
        assertTrue(printed.contains(FIRST));
        // No PermissionsEx check message appears in this later stretch.
        assertFalse(printed.contains("PermissionsEx"));
    }

    @Test
    void helpAndBadSubCommands() throws Exception {
        start(CONFIG, true);
        // With "", the server trims the line to "/announcer", so the plug-in gets no arguments,
        // and that also shows the help.
        for (String typed : new String[] {"", "help"}) {
            assertTrue(run(0, typed).contains("Help for FC_Announcer!"), typed);
        }
        assertTrue(run(0, "foo bar").contains("[Alice] Bad sub-command entered, type: \"/announcer help\" for help."));
        // A line with no player name runs as the console, whose messages are logged at INFO, hence
        // "[INFO] " instead of "[Alice] ".
        server.command("/announcer help");
        assertTrue(run(0).contains("[INFO] \u00a7a~~ \u00a76Help for FC_Announcer!"), "typed at the console");
    }

    @Test
    void listShowsTheStoredLineNumbers() throws Exception {
        start(CONFIG, true);
        // Drains the startup output, so the next slice holds only the listing.
        run(0);
        // Each line shows its stored line number, the on/off state and the group's interval in
        // seconds.
        assertEquals("[Alice] \u00a72#0 [On] [2]: \u00a7f\u00a7aFirst\n[Alice] \u00a72#1 [On] [2]: \u00a7f\u00a7cSecond\n"
                + "[Alice] \u00a72#3 [On] [2]: \u00a7fThird\n", run(0, "list"));
        // A group that is not a number lists the same as group 0.
        assertEquals(run(0, "list 0"), run(0, "list x"));
        assertEquals("[Alice] \u00a72#0 [On] [60]: \u00a7fOther\n", run(0, "list 1"));
        // Groups are addressed by position among the stored ones. With three groups (stored as 0,
        // 1 and 5), position 3 is empty.
        assertTrue(run(0, "list 3").contains("There are currently no announcements stored in this group."));
    }

    @Test
    void setAddsReplacesAndCreates() throws Exception {
        start(CONFIG, true);
        run(1);
        assertTrue(run(0, "set 1 4 &eAdded two words").contains(OK));
        assertEquals("&eAdded two words", config().getString("Announcement.1.4"));
        assertTrue(run(0, "list 1").contains("#4 [On] [60]: \u00a7f\u00a7eAdded two words"));
        // 1201 ticks span more than one 60 s (1200-tick) interval of group 1, and within them the
        // new line is said.
        assertTrue(run(1201).contains(TAG + "\u00a7eAdded two words"));
        run(0, "set 0 0 Replaced");
        assertTrue(run(0, "list 0").contains("#0 [On] [2]: \u00a7fReplaced"));
        // Position 7 names no group, so a new one is made, stored as '7', with isActive true and
        // interval 60.
        run(0, "set 7 0 New group");
        assertEquals(true, config().get("Announcement.7.isActive"));
        assertEquals(60, config().getInt("Announcement.7.interval"));
        // The new group is the fourth stored, so it is listed at position 3.
        assertTrue(run(0, "list 3").contains("#0 [On] [60]: \u00a7fNew group"));
        // Fails with no text, and with a group that is not a number.
        for (String typed : new String[] {"set 0 1", "set x 1 hi"}) {
            assertTrue(run(0, typed).contains(FAILED), typed);
        }
    }

    @Test
    void deleteRemovesTheLineAndAnEmptiedGroup() throws Exception {
        start(CONFIG, true);
        // The command runs before the tick, so line '1' is gone before the group is first said.
        run(1, "delete 0 1");
        assertNull(config().get("Announcement.0.1"));
        // totalLines now counts the two lines left, '0' and '3'.
        assertEquals(2, config().getInt("Announcement.0.totalLines"));
        assertEquals("[Alice] \u00a72#0 [On] [2]: \u00a7f\u00a7aFirst\n[Alice] \u00a72#3 [On] [2]: \u00a7fThird\n", run(0, "list 0"));
        // 200 ticks are 10 s, five turns of group 0, and line '1' is never said.
        assertFalse(run(200).contains("Second"));
        // Deleting group 1's only line removes the whole group, so the positions shift and
        // position 1 becomes the group stored as '5'.
        run(0, "delete 1 0");
        assertNull(config().get("Announcement.1"));
        assertEquals("[Alice] \u00a72#0 [On] [60]: \u00a7fLast\n", run(0, "list 1"));
        // Position 1 now names the group stored as '5', so this removes it.
        run(0, "delete 1 0");
        assertNull(config().get("Announcement.5"));
    }

    @Test
    void deleteAllRemovesEveryGroupAndStopsTheBroadcasts() throws Exception {
        start(CONFIG, true);
        run(1);
        assertTrue(run(0, "deleteall").contains(OK));
        // An empty section is left, read back as an empty map.
        assertEquals(Map.of(), config().get("Announcement"));
        assertTrue(run(0, "list").contains("There are currently no announcements stored in this group."));
        // 2400 ticks, two minutes, pass with no broadcast from any group.
        assertFalse(run(2400).contains("[Tag]"));
    }

    @Test
    void onAndOffStartAndStopGroups() throws Exception {
        start(CONFIG, true);
        run(1);
        assertTrue(run(0, "off 0").contains(OK));
        assertFalse(config().getBoolean("Announcement.0.isActive"));
        assertTrue(run(0, "list 0").contains("#3 [Off] [2]: \u00a7fThird"));
        // Group 0 is off, and group 1, said at tick 1, is not due again for 1200 ticks, so these
        // 100 ticks stay silent.
        assertFalse(run(100).contains("[Alice]"));
        // Turned back on, group 0 goes on at line '1', not line '0', which was said at tick 1.
        assertTrue(run(1, "on 0").contains(TAG + "\u00a7cSecond"));
        run(0, "off all");
        assertFalse(run(2400).contains("[Alice]"));
        // After "on all", the next tick says group 1's only line.
        assertTrue(run(1, "on all").contains(TAG + "Other"));
        // Turning on a group that is already on fails, as does a group that is not a number;
        // turning off a group that is already off fails too.
        assertTrue(run(0, "on 0").contains(FAILED));
        assertTrue(run(0, "on x").contains(FAILED));
        assertTrue(run(0, "off 1").contains(OK));
        assertTrue(run(0, "off 1").contains(FAILED));
        run(0, "interval 0 2");
        assertTrue(run(0, "list 1").contains("[On]"));
    }

    @Test
    void intervalChangesHowOftenAGroupIsSaid() throws Exception {
        start(CONFIG, true);
        run(1);
        // Changing the interval restarts group 0 from line '0' at the next tick, tick 2.
        assertTrue(run(1, "interval 0 5").contains(FIRST));
        assertEquals(5, config().getInt("Announcement.0.interval"));
        // 5 s is 100 ticks: ticks 3 to 101 stay silent, and tick 102 says line '1'.
        assertFalse(run(99).contains("[Alice]"));
        assertTrue(run(1).contains("Second"));
        // A zero interval and a group that is not a number are both refused.
        for (String typed : new String[] {"interval 0 0", "interval x 5"}) {
            assertTrue(run(0, typed).contains(FAILED), typed);
        }
    }

    @Test
    void stopDisablesThePlugin() throws Exception {
        start(CONFIG, true);
        // stop() disables every enabled plug-in, calling its onDisable.
        server.stop();
        assertTrue(run(0).contains("[INFO] [FC_Announcer] Disabled Successfully"));
    }
}
