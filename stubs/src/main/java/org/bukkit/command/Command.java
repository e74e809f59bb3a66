// Stand-in for the Bukkit API's command, not the real one: the plug-in only receives it.
package org.bukkit.command;

/**
 * Empty, unlike Bukkit's Command, which carries name, usage and aliases.
 */
public class Command {
}
