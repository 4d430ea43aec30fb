// Stand-in for the Bukkit API (not served by any registry): the server, with the members the plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    ConsoleCommandSender getConsoleSender();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    Collection<? extends Player> getOnlinePlayers();

    /** Sends the message to every player and the console; returns how many players got it. */
    int broadcastMessage(String message);

    /** Asks the server to stop once the current tick is over. */
    void shutdown();

    Logger getLogger();

    boolean dispatchCommand(CommandSender sender, String commandLine);
}
