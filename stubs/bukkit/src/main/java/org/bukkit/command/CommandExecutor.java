// Stand-in for the Bukkit API (not served by any registry): runs a plugin's command.
package org.bukkit.command;

public interface CommandExecutor {

    /** Returns false when the command was misused. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
