/*
 * Starts the plugin on a Spigot server: it loads settings into static fields, prints a startup
 * banner, registers the shutdown command and the join listener, and schedules repeating update
 * checks and optional metrics reports. The static fields are the state shared with other classes,
 * and `plugin` must be set before anything calls `getPlugin()`. `terminateTask` cancels the
 * scheduled task whose id is held in `id` and announces the cancellation.
 */
package de.dorsalix.shutdown.spigot;

import de.dorsalix.shutdown.shared.DebugLogger;
import de.dorsalix.shutdown.shared.metrics.Metrics;
import de.dorsalix.shutdown.shared.metrics.ServerType;
import de.dorsalix.shutdown.shared.update.Update;
import de.dorsalix.shutdown.spigot.utils.FileManager;
import de.dorsalix.shutdown.spigot.utils.PluginInformation;

import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class ShutDown extends JavaPlugin implements Listener {

    /**
     * Assigned in `onEnable`, so it is null until the plugin is enabled.
     */
    public static ShutDown plugin;
    public static boolean updateChecker;
    public static boolean timedShutdown;
    public static int defaultTimer;
    public static String lastautostop;
    public static boolean debug;
    public static int hours;
    public static int minutes;
    public static boolean metrics;
    public static String permission;
    /**
     * Message texts by key; every lookup here uses `getOrDefault` with "none", so a missing key
     * prints the literal text "none".
     */
    public static HashMap<String, String> messages = new HashMap<>();
    /**
     * Scheduler task id that `terminateTask` cancels; its default is 0 until it is assigned.
     */
    public static int id;
    public static boolean autoUpdate;
    public static String salt;

    public static ShutDown getPlugin(){
        return plugin;
    }

    @Override
    //invokes the FileManager and checks if timedShutdown is enabled -> if yes Instance of TimedShutDown is created (with the given parameters)
    public void onEnable() {
            plugin = this;
            // Every setting read below (`debug`, `messages`, `timedShutdown`, `autoUpdate`,
            // `metrics`, `salt`) is used only after this call, so the settings must be loaded
            // first.
            FileManager.load();
            // Built with the loaded `debug` flag, before any `DebugLogger.log` call in this
            // method.
            new DebugLogger(debug, this, null);
            DebugLogger.purgeOld();
            DebugLogger.log("YOU'VE ENABLED DEBUG-MODE THERE MAY BE SOME FEATURES THAT ARE NOT WORKING", ShutDown.class);
            DebugLogger.log("FileManager Loaded config and messages! Preparing further startup", ShutDown.class);
            Bukkit.getConsoleSender().sendMessage(messages.getOrDefault("console-prefix", "none") + "§c - - - - - - - - - - - - - - - - - - - - - - - ");
            Bukkit.getConsoleSender().sendMessage(messages.getOrDefault("console-prefix", "none") + "§a Plugin active!");
            Bukkit.getConsoleSender().sendMessage(messages.getOrDefault("console-prefix", "none") + "§7 Author: §2Calverin");
            Bukkit.getConsoleSender().sendMessage(messages.getOrDefault("console-prefix", "none") + "§7 " + getDescription().getName() + " v." + getDescription().getVersion());
            Bukkit.getConsoleSender().sendMessage(messages.getOrDefault("console-prefix", "none") + "§c - - - - - - - - - - - - - - - - - - - - - - - ");
            new PluginInformation(this);

            DebugLogger.log("registering command", ShutDown.class);
        // Fails with a NullPointerException if no command named "shutdown" is declared for this
        // plugin.
        getCommand("shutdown").setExecutor(new ShutDownCMD());

        // First run is immediate (delay 0), then every 3000 ticks, which is 150 seconds at the
        // nominal 20 ticks per second. It runs off the main thread, so a slow site holds no tick.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                DebugLogger.log("Fetching update info!", ShutDown.class);
                // Each check reports its results through the callback, which sends them to the
                // console with no prefix of its own.
                new Update(res -> Bukkit.getConsoleSender().sendMessage(res), plugin, null, messages.getOrDefault("console-prefix", "none"), autoUpdate);
            }
        }, 0, 3000);

        DebugLogger.log("Debug-Mode enabled... Skipping Scheduler-service-registration", ShutDown.class);
        // The timed shutdown starts only when it is enabled and debug mode is off, so debug mode
        // always suppresses it.
        if(timedShutdown && !debug){
            new TimedShutDown();
        }

        // The plugin registers itself as both listener and owner, which lets `onJoin` receive join
        // events.
        Bukkit.getPluginManager().registerEvents(this, this);

            if (metrics){
                DebugLogger.log("Sending initial Metrics", ShutDown.class);
                // Runs immediately, then every 6000 ticks, which is 5 minutes at 20 ticks per
                // second, off the main thread like the update check.
                Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, new Runnable() {
                    @Override
                    public void run() {
                        DebugLogger.log("Sending new Metrics", ShutDown.class);
                        // The online player count is read again on each run, so each report
                        // reflects the moment it is sent.
                        new Metrics(ServerType.SPIGOT, Bukkit.getServer().getOnlinePlayers().size(), (String result) -> {
                            DebugLogger.log(result, Metrics.class);
                        }, getPlugin(), null, salt);
                    }
                }, 0, 6000);
            }
    }

    @Override
    public void onDisable() {
    }

    //greets the plugin's author when they join a server running this plugin
    @EventHandler
    public void onJoin(PlayerJoinEvent e){
        DebugLogger.log("Player " + e.getPlayer().getName() + " ("+ e.getPlayer().getUniqueId() + ") just joined! IP: " + e.getPlayer().getAddress(), ShutDown.class);
        // The UUID is compared in its string form against a single fixed value, so the message
        // goes to one account only.
        if(e.getPlayer().getUniqueId().toString().equals("00000000-0000-4000-8000-000000000000")){
            e.getPlayer().sendMessage(messages.getOrDefault("prefix", "none") + " §aDieser Server nutzt dein Plugin ShutDown! §7Version: §6" + getDescription().getVersion());
        }
    }

    /**
     * Cancelling by `id` and then broadcasting the prefixed "canceled" message tells all online
     * players that the scheduled shutdown was stopped.
     */
    public static void terminateTask(){
        Bukkit.getScheduler().cancelTask(id);
        DebugLogger.log("terminated Task", ShutDown.class);
        Bukkit.broadcastMessage(messages.getOrDefault("prefix", "none") + messages.getOrDefault("canceled", "none"));
    }
}
