/*
 * Spigot entry point. onEnable loads settings, prints a startup banner, registers the shutdown
 * command and the join listener, and checks for updates. It then starts TimedShutDown when enabled
 * and, when metrics is on, sends a Metrics report every five minutes. The public static fields
 * carry configuration and messages for other classes, and id holds the Bukkit task that
 * terminateTask cancels. Order in onEnable matters: plugin is set first, and loading happens
 * before anything reads messages or the debug flag.
 */
package de.dorsalix.shutdown.spigot;

import de.dorsalix.shutdown.metrics.Metrics;
import de.dorsalix.shutdown.metrics.ServerType;
import de.dorsalix.shutdown.spigot.utils.DebugLogger;
import de.dorsalix.shutdown.spigot.utils.FileManager;
import de.dorsalix.shutdown.spigot.utils.PluginInformation;
import de.dorsalix.shutdown.spigot.utils.Update;

import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main Class of the plugin ShutDown
 */
public class ShutDown extends JavaPlugin implements Listener {

    /**
     * Set at the start of onEnable; null before that.
     */
    public static ShutDown plugin;
    public static boolean updateChecker, timedShutdown, debug, metrics;
    public static int defaultTimer, hours, minutes;
    public static String lastautostop, permission;
    public static HashMap<String, String> messages = new HashMap<>();
    /**
     * Bukkit task id that terminateTask cancels.
     */
    public static int id;

    public static ShutDown getPlugin() {
        return plugin;
    }

    /**
     * Cancels the task in id and then broadcasts the cancel message whether or not a task was
     * running under that id.
     */
    public static void terminateTask() {
        Bukkit.getScheduler().cancelTask(id);
        DebugLogger.log("terminated Task", ShutDown.class);
        Bukkit.broadcastMessage(messages.getOrDefault("prefix", "none") + messages.getOrDefault("canceled", "none"));
    }

    @Deprecated
    public static void debugLogger(String message) {
        // Console-only debug line, gated by the debug flag and tagged with the plugin version.
        if (!debug) return;
        Bukkit.getLogger().info("[DEBUG-SHUTDOWN-SPIGOT-v." + ShutDown.getPlugin().getDescription().getVersion() + "] " + message);
    }

    @Override
    public void onEnable() {
        // Set before anything else so static callers such as getPlugin see this instance for the
        // rest of onEnable.
        plugin = this;
        //enable class
        FileManager.load();
        // Called before the first debug line of this enable.
        DebugLogger.purgeOld();
        DebugLogger.log("YOU'VE ENABLED DEBUG-MODE THERE MAY BE SOME FEATURES THAT ARE NOT WORKING", ShutDown.class);
        DebugLogger.log("FileManager Loaded config and messages! Preparing further startup", ShutDown.class);
        Bukkit.getConsoleSender().sendMessage(messages.getOrDefault("console-prefix", "none") + "§c - - - - - - - - - - - - - - - - - - - - - - - ");
        Bukkit.getConsoleSender().sendMessage(messages.getOrDefault("console-prefix", "none") + "§a Plugin active!");
        Bukkit.getConsoleSender().sendMessage(messages.getOrDefault("console-prefix", "none") + "§7 Author: §2Examplor");
        Bukkit.getConsoleSender().sendMessage(messages.getOrDefault("console-prefix", "none") + "§7 " + getDescription().getName() + " v." + getDescription().getVersion());
        Bukkit.getConsoleSender().sendMessage(messages.getOrDefault("console-prefix", "none") + "§c - - - - - - - - - - - - - - - - - - - - - - - ");

        //Plugin Information
        new PluginInformation(this);

        //Command registration
        DebugLogger.log("registering command", ShutDown.class);
        // getCommand returns null for a command the plugin description does not declare.
        getCommand("shutdown").setExecutor(new ShutDownCMD());

        //Update system
        new Update(this).checkForUpdate();

        DebugLogger.log("Debug-Mode enabled... Skipping Scheduler-service-registration", ShutDown.class);
        // TimedShutDown starts only when timedShutdown is set in the loaded settings.
        if (ShutDown.timedShutdown) {
            new TimedShutDown();
        }
        // Registers onJoin, since this class is both the plugin and the listener.
        Bukkit.getPluginManager().registerEvents(this, this);

        if(metrics) {
            // The first run is immediate (delay 0) and then repeats every 6000 ticks, which is
            // five minutes at the normal 20 ticks per second.
            DebugLogger.log("Sending initial Metrics", ShutDown.class);
            //initial metrics, off the main thread so a slow metrics server holds no tick
            Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, new Runnable() {
                @Override
                public void run() {
                    // update metrics
                    DebugLogger.log("Sending new Metrics", ShutDown.class);
                    // A new Metrics is built on each run with the current online count, and its
                    // callback result goes to the debug log.
                    new Metrics(ServerType.SPIGOT, Bukkit.getServer().getOnlinePlayers().size(), (result) -> {
                        DebugLogger.log(result, Metrics.class);
                    }, ShutDown.getPlugin(), null);
                }
            }, 0L, 6000L);
        }
    }

    @Override
    public void onDisable() {

    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        DebugLogger.log("Player " + e.getPlayer().getName() + " (" + e.getPlayer().getUniqueId() + ") just joined! IP: " + e.getPlayer().getAddress(), ShutDown.class);
        // Only a join whose UUID string equals this fixed value gets the prefixed version message.
        if (e.getPlayer().getUniqueId().toString().equals("00000000-0000-0000-0000-000000000000")) {
            e.getPlayer().sendMessage(messages.getOrDefault("prefix", "none") + " §aDieser Server nutzt dein Plugin ShutDown! §7Version: §6" + getDescription().getVersion());
        }
    }
}
