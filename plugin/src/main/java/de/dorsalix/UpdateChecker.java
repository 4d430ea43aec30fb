package de.dorsalix;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.craftbukkit.libs.jline.internal.InputStreamReader;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Checks if there is an update for your plugin and if there is it returns a message to you.
 */
public class UpdateChecker {

    /*
     * The JavaPlugin reference
     */
    private final JavaPlugin javaPlugin;

    /*
     * The local version
     */
    private final String localPluginversion;

    /*
     * The version on the spigotmc site
     */
    private String spigotPluginversion;

    /*
     * Your resource ID
     */
    private static final int ID = 65805;

    /*
     * If an error occurs with the update checker
     */
    private static final String ERR_MSG = "&cUpdate checker failed!";

    /*
     * Is a new update is found
     */
    private static final String UPDATE_MSG = "&fA new update is available at:&b " +
            "https://www.spigotmc.org/resources/"+ID+"/updates";

    /*
     * Permission node for receiving the update message
     */
    private static final Permission UPDATE_PERM = new Permission("shutdown.update", PermissionDefault.FALSE);

    /*
     * How often should the plugin check for an update.
     * In server ticks (12000 ticks = 10 minutes)
     */
    private static final long CHECK_INTERVAL = 60L * 200L;

    public UpdateChecker(JavaPlugin javaPlugin) {
        this.javaPlugin = javaPlugin;
        // Taken from the plugin description and compared by exact string equality.
        this.localPluginversion = javaPlugin.getDescription().getVersion();
    }

    /**
     * This where the plugin checks if a update has been published to spigotmc.
     */
    public void checkForUpdate() {

        // Check for update async to not slow down the server.
        new BukkitRunnable() {
            // Runs on the main thread every CHECK_INTERVAL ticks, starting at once, and only hands
            // the request to an async task.
            @Override public void run() {

                // Inside this lambda, both cancel() and this.cancel() refer to the enclosing
                // BukkitRunnable. They therefore stop the periodic check, either after a failure
                // or once a differing version is found. Listener registration is passed back to
                // the main thread through runTask.
                Bukkit.getScheduler().runTaskAsynchronously(javaPlugin, () -> {
                    try {
                        // The first line of the response is taken as the published version. Any
                        // difference from the local version counts as an update, including a null
                        // line from an empty response.
                        HttpsURLConnection connection = (HttpsURLConnection) new URL
                                ("https://api.spigotmc.org/legacy/update.php?resource="+ID).openConnection();
                        connection.setRequestMethod("GET");
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {

                            // Set the online Version to the variable
                            spigotPluginversion = reader.readLine();
                        }

                    }
                    catch(IOException e){
                        // Failed to connect to spigot.
                        Bukkit.getServer().getConsoleSender().
                                sendMessage(ChatColor.translateAlternateColorCodes('&'
                                        , ERR_MSG));
                        e.printStackTrace();

                        cancel();
                        return;
                    }

                    // Compare local with spigot version
                    if(localPluginversion.equals(spigotPluginversion)) {
                        // Plugin uses the latest version
                        return;
                    }

                    // Tell the update has been found and send it into the console
                    Bukkit.getServer().getConsoleSender().
                            sendMessage(ChatColor.translateAlternateColorCodes('&'
                                    , UPDATE_MSG));

                    // Listen for players who trigger the PlayerJoinEvent and have the perms to recive
                    // an update message.
                    Bukkit.getScheduler().runTask(javaPlugin, () -> Bukkit.getPluginManager().registerEvents(new Listener() {

                        // MONITOR makes this handler run after other plugins' handlers.
                        // UPDATE_PERM defaults to FALSE, so only players granted it explicitly see
                        // the message, not even operators by default.
                        @EventHandler(priority = EventPriority.MONITOR)
                        public void onPlayerJoin(PlayerJoinEvent event) {
                            Player player = event.getPlayer();

                            // Check for permission
                            if (!player.hasPermission(UPDATE_PERM))
                                return;
                            // Send the update message
                            player.sendMessage(ChatColor.translateAlternateColorCodes('&', UPDATE_MSG));
                            // The console also gets the message again on every such join.
                            Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', UPDATE_MSG));

                        }
                    }, javaPlugin));

                    // Cancel the runnable
                    this.cancel();
                });
            }
        }.runTaskTimer(javaPlugin, 0L, CHECK_INTERVAL);


    }

}
