/*
 * Checks whether a newer release of the plugin is published by fetching a version string from the
 * update endpoint and comparing it with the version in the plugin descriptor. updateCheck works
 * statelessly and returns a colour-coded status line for its caller to show. checkForUpdate stores
 * the fetched version on the instance and prints its verdict to the console. Both compare dotted
 * versions part by part: two-part versions by major then minor, longer ones by major, minor and
 * patch. Any other outcome is reported as a local development build.
 */
package de.dorsalix.shutdown.spigot.utils;

import de.dorsalix.shutdown.spigot.ShutDown;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.plugin.java.JavaPlugin;

public class Update {

    /**
     * Sent as the resource query parameter and used in the download link.
     */
    private static final int ID = 65805;
    /**
     * These static finals are built once, when the class is initialised. They capture whatever
     * console-prefix ShutDown.messages holds at that moment, or "none" if readMessages has not yet
     * run, and later message reloads do not change them.
     */
    private static final String ERR_MSG = ShutDown.messages.getOrDefault("console-prefix", "none") + "&cUpdate checker failed!";
    private static final String UPDATE_MSG = ShutDown.messages.getOrDefault("console-prefix", "none") + "&7A new update is available at:&b https://www.spigotmc.org/resources/" + ID + "/updates";
    /**
     * Read from the plugin descriptor once, in the constructor.
     */
    private final String localPluginVersion;
    /**
     * Set only by checkForUpdate and stays null until a request there succeeds.
     */
    private String spigotPluginVersion;

    public Update(JavaPlugin plugin) {
        localPluginVersion = plugin.getDescription().getVersion();
    }

    /**
     * Returns text instead of printing it, so the caller decides where it appears. Its local
     * variables shadow the instance fields, and nothing is stored.
     */
    public static String updateCheck(JavaPlugin plugin) {
        String spigotPluginVersion;
        String localPluginVersion = plugin.getDescription().getVersion();
        DebugLogger.log("Requesting https://api.spigotmc.org/legacy/update.php?resource=" + ID + " for a version check", Update.class);
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://api.spigotmc.org/legacy/update.php?resource=" + ID).openConnection();
            connection.setRequestMethod("GET");
            // Only the first line of the response body is read and taken as the published version.
            // try-with-resources closes the reader on both success and failure.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                spigotPluginVersion = reader.readLine();
            }
        } catch (IOException e) {
            Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', ERR_MSG));
            e.printStackTrace();
            return "&cUpdate checker failed!";
        }
        // An exact string match returns early, before either version is parsed.
        if (localPluginVersion.equals(spigotPluginVersion)) {
            return "§aThe Server is running the latest version of ShutDown";
        }
        // split takes a regex, so the dot is escaped; "1.4.2" becomes ["1", "4", "2"].
        String[] onlineVer = spigotPluginVersion.split("\\.");
        String[] localVer = localPluginVersion.split("\\.");
        DebugLogger.log("Analysing response...", Update.class);
        // The number of parts in the local version picks the scheme. Local "1.4" against online
        // "1.5" has equal majors and 4 < 5, so a minor update is reported. Local "1.5" against
        // online "1.5.1" passes neither test and falls to the development message, because a
        // two-part local version never compares patches.
        if (localVer.length <= 2) {
            //version 0(major).1(minor)
            //0 major
            if (Integer.parseInt(localVer[0]) < Integer.parseInt(onlineVer[0])) {
                return "§cNew Major Update available! (" + localPluginVersion + "->" + spigotPluginVersion + ")";
                //1 minor
            } else if (Integer.parseInt(localVer[0]) == Integer.parseInt(onlineVer[0]) && Integer.parseInt(localVer[1]) < Integer.parseInt(onlineVer[1])) {
                return "§cNew Minor Update available! (" + localPluginVersion + "->" + spigotPluginVersion + ")";
                //1 minor updated locally not spigot
            } else {
                return "§cProbably developing new update! (OnlineVersion->" + spigotPluginVersion + "->" + localPluginVersion + " <-LocalVersion)";
            }
        } else {
            //version 0(major).1(minor).2(patch)
            //0 major
            if (Integer.parseInt(localVer[0]) < Integer.parseInt(onlineVer[0])) {
                return "§cNew Major Update available! (" + localPluginVersion + "->" + spigotPluginVersion + ")";
                //1 minor
            } else if (Integer.parseInt(localVer[0]) == Integer.parseInt(onlineVer[0]) && Integer.parseInt(localVer[1]) < Integer.parseInt(onlineVer[1])) {
                return "§cNew Minor Update available! (" + localPluginVersion + "->" + spigotPluginVersion + ")";
                //2 patch
            } else if (Integer.parseInt(localVer[0]) == Integer.parseInt(onlineVer[0]) && Integer.parseInt(localVer[1]) == Integer.parseInt(onlineVer[1])
                    && Integer.parseInt(localVer[2]) < Integer.parseInt(onlineVer[2])) {
                return "§cNew Patch available! (" + localPluginVersion + "->" + spigotPluginVersion + ")";
                //2 patch updated locally not spigot
            } else {
                return "§cProbably developing new update! (OnlineVersion->" + spigotPluginVersion + "->" + localPluginVersion + " <-LocalVersion)";
            }
        }
    }

    /**
     * Does the same fetch and comparison as updateCheck, but sends results to the console with the
     * current console-prefix. A reported update adds a second line with the download link. A
     * matching version prints nothing, and a failed request prints only the error line.
     */
    public void checkForUpdate() {
        DebugLogger.log("Requesting https://api.spigotmc.org/legacy/update.php?resource=" + ID + " for a version check", Update.class);
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://api.spigotmc.org/legacy/update.php?resource=" + ID).openConnection();
            connection.setRequestMethod("GET");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                // Stored on the instance, so after a successful request the field holds the
                // fetched version even when it matches the local one.
                this.spigotPluginVersion = reader.readLine();
            }
        } catch (IOException e) {
            Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', ERR_MSG));
            e.printStackTrace();
            return;
        }
        if (localPluginVersion.equals(spigotPluginVersion)) {
            return;
        }
        String[] onlineVer = spigotPluginVersion.split("\\.");
        String[] localVer = localPluginVersion.split("\\.");

        DebugLogger.log("Analysing response...", Update.class);
        if (localVer.length <= 2) {
            //version 0(major).1(minor)
            //0 major
            if (Integer.parseInt(localVer[0]) < Integer.parseInt(onlineVer[0])) {
                Bukkit.getConsoleSender().sendMessage(ShutDown.messages.getOrDefault("console-prefix", "none") + "§cNew Major Update available! (" + localPluginVersion + "->" + spigotPluginVersion + ")");
                Bukkit.getConsoleSender().sendMessage(ShutDown.messages.getOrDefault("console-prefix", "none") + "§7Download at: §6https://www.spigotmc.org/resources/" + ID + "/updates");
                //1 minor
            } else if (Integer.parseInt(localVer[0]) == Integer.parseInt(onlineVer[0]) && Integer.parseInt(localVer[1]) < Integer.parseInt(onlineVer[1])) {
                Bukkit.getConsoleSender().sendMessage(ShutDown.messages.getOrDefault("console-prefix", "none") + "§cNew Minor Update available! (" + localPluginVersion + "->" + spigotPluginVersion + ")");
                Bukkit.getConsoleSender().sendMessage(ShutDown.messages.getOrDefault("console-prefix", "none") + "§7Download at: §6https://www.spigotmc.org/resources/" + ID + "/updates");
                //1 minor updated locally not spigot
            } else {
                // Reached whenever local is not behind in major or minor, including when it is
                // ahead.
                Bukkit.getConsoleSender().sendMessage(ShutDown.messages.getOrDefault("console-prefix", "none") + "§cProbably developing new update! (OnlineVersion->" + spigotPluginVersion + "->" + localPluginVersion + "<-LocalVersion)");
            }
        } else {
            //version 0(major).1(minor).2(patch)
            //0 major
            if (Integer.parseInt(localVer[0]) < Integer.parseInt(onlineVer[0])) {
                Bukkit.getConsoleSender().sendMessage(ShutDown.messages.getOrDefault("console-prefix", "none") + "§cNew Major Update available! (" + localPluginVersion + "->" + spigotPluginVersion + ")");
                Bukkit.getConsoleSender().sendMessage(ShutDown.messages.getOrDefault("console-prefix", "none") + "§7Download at: §6https://www.spigotmc.org/resources/" + ID + "/updates");
                //1 minor
            } else if (Integer.parseInt(localVer[0]) == Integer.parseInt(onlineVer[0]) && Integer.parseInt(localVer[1]) < Integer.parseInt(onlineVer[1])) {
                Bukkit.getConsoleSender().sendMessage(ShutDown.messages.getOrDefault("console-prefix", "none") + "§cNew Minor Update available! (" + localPluginVersion + "->" + spigotPluginVersion + ")");
                Bukkit.getConsoleSender().sendMessage(ShutDown.messages.getOrDefault("console-prefix", "none") + "§7Download at: §6https://www.spigotmc.org/resources/" + ID + "/updates");
                //2 patch
            } else if (Integer.parseInt(localVer[0]) == Integer.parseInt(onlineVer[0]) && Integer.parseInt(localVer[1]) == Integer.parseInt(onlineVer[1])
                    && Integer.parseInt(localVer[2]) < Integer.parseInt(onlineVer[2])) {
                Bukkit.getConsoleSender().sendMessage(ShutDown.messages.getOrDefault("console-prefix", "none") + "§cNew Patch available! (" + localPluginVersion + "->" + spigotPluginVersion + ")");
                Bukkit.getConsoleSender().sendMessage(ShutDown.messages.getOrDefault("console-prefix", "none") + "§7Download at: §6https://www.spigotmc.org/resources/" + ID + "/updates");
                //2 patch updated locally not spigot
            } else {
                Bukkit.getConsoleSender().sendMessage(ShutDown.messages.getOrDefault("console-prefix", "none") + "§cProbably developing new update! (OnlineVersion->" + spigotPluginVersion + "->" + localPluginVersion + "<-LocalVersion)");
            }
        }
    }
}
