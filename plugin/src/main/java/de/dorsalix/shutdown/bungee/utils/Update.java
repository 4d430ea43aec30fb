/*
 * Asks the Spigot update endpoint for the newest version of resource ID and compares it with the
 * plugin's own version. updateCheck returns a colored status text for a caller to show.
 * checkForUpdate prints the result to the proxy console and stays silent when the versions match.
 * Both read the first line of the reply as the remote version and rank versions by comparing the
 * major, minor and patch numbers in turn, so the two copies of that logic must be changed
 * together.
 */
package de.dorsalix.shutdown.bungee.utils;

import de.dorsalix.shutdown.bungee.Shutdown;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Plugin;

public class Update {

    /**
     * Resource number used both in the request query and in the download hint.
     */
    private static final int ID = 65805;
    /**
     * Built once when the class loads, so the console prefix is read from Shutdown.messages at
     * that moment and falls back to none if the key is absent; later message reloads don't change
     * it.
     */
    private static final String ERR_MSG = Shutdown.messages.getOrDefault("console-prefix", "none") + "&cUpdate checker failed!";
    private static final String UPDATE_MSG = Shutdown.messages.getOrDefault("console-prefix", "none") + "&7A new update is available at:&b https://www.spigotmc.org/resources/" + ID + "/updates";
    private final String localPluginVersion;
    private String spigotPluginVersion;

    /**
     * Captures the local version once; checkForUpdate compares against this value.
     */
    public Update(Plugin plugin) {
        this.localPluginVersion = plugin.getDescription().getVersion();
    }

    public static String updateCheck(Plugin plugin) {
        final String localPluginVersion = plugin.getDescription().getVersion();
        String spigotPluginVersion;
        try{
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://api.spigotmc.org/legacy/update.php?resource=" + ID).openConnection();
            connection.setRequestMethod("GET");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                // Only the first line of the reply counts as the remote version.
                spigotPluginVersion = reader.readLine();
            }
        } catch (IOException e) {
            // On a network or HTTP failure, ERR_MSG goes to the console with its & codes
            // translated, and the caller gets a failure text instead of a comparison.
            BungeeCord.getInstance().getConsole().sendMessage(TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&',ERR_MSG)));
            e.printStackTrace();
            return "&cUpdate checker failed!";
        }
        // An exact text match returns before any number parsing.
        if (localPluginVersion.equals(spigotPluginVersion)) {
            return "§aThe Server is running the latest version of ShutDown";
        } else {
            // Parts are compared as integers, not text: local 1.4.2 against online 1.4.10 reaches
            // the patch check with 2 < 10 and reports a patch, where comparing text would rank 2
            // above 10.
            String[] onlineVer = spigotPluginVersion.split("\\.");
            String[] localVer = localPluginVersion.split("\\.");
            if(Integer.parseInt(localVer[0]) < Integer.parseInt(onlineVer[0])){
                return "§cNew Major Update available! (" + localPluginVersion + "->" + spigotPluginVersion + ")";
            } else if(Integer.parseInt(localVer[0]) == Integer.parseInt(onlineVer[0]) && Integer.parseInt(localVer[1]) < Integer.parseInt(onlineVer[1])){
                return "§cNew Minor Update available! (" + localPluginVersion + "->" + spigotPluginVersion + ")";
            } else if(Integer.parseInt(localVer[0]) == Integer.parseInt(onlineVer[0]) && Integer.parseInt(localVer[1]) == Integer.parseInt(onlineVer[1])
                    && Integer.parseInt(localVer[2]) < Integer.parseInt(onlineVer[2])){
                return "§cNew Patch available! (" + localPluginVersion + "->" + spigotPluginVersion + ")";
            } else {
                // Any other case, where the local version is ahead in some part, e.g. local 2.0.0
                // against online 1.9.9, falls through to this text.
                return "§cProbably developing new update! (OnlineVersion->" + spigotPluginVersion + "->" + localPluginVersion + " <-LocalVersion)";
            }
        }
    }

    /**
     * Same request and ranking as updateCheck, but the remote version is kept in the field and the
     * outcome goes to the console.
     */
    public void checkForUpdate() {
        try{
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://api.spigotmc.org/legacy/update.php?resource=" + ID).openConnection();
            connection.setRequestMethod("GET");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                spigotPluginVersion = reader.readLine();
            }
        } catch (IOException e) {
            BungeeCord.getInstance().getConsole().sendMessage(TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&',ERR_MSG)));
            e.printStackTrace();
            // On failure it returns without comparing, leaving spigotPluginVersion unchanged.
            return;
        }
        if (localPluginVersion.equals(spigotPluginVersion)) {
            // already up to date, nothing to report
        } else {
            String[] onlineVer = spigotPluginVersion.split("\\.");
            String[] localVer = localPluginVersion.split("\\.");
            if(Integer.parseInt(localVer[0]) < Integer.parseInt(onlineVer[0])){
                // Each upgrade case prints two console lines: the status, then where to download.
                BungeeCord.getInstance().getConsole().sendMessage(TextComponent.fromLegacyText(Shutdown.messages.getOrDefault("console-prefix", "none") + "§cNew Major Update available! (" + localPluginVersion + "->" + spigotPluginVersion + ")"));
                BungeeCord.getInstance().getConsole().sendMessage(TextComponent.fromLegacyText(Shutdown.messages.getOrDefault("console-prefix", "none") + "§7Download at: §6https://www.spigotmc.org/resources/" + ID + "/updates"));
            } else if(Integer.parseInt(localVer[0]) == Integer.parseInt(onlineVer[0]) && Integer.parseInt(localVer[1]) < Integer.parseInt(onlineVer[1])){
                BungeeCord.getInstance().getConsole().sendMessage(TextComponent.fromLegacyText(Shutdown.messages.getOrDefault("console-prefix", "none") + "§cNew Minor Update available! (" + localPluginVersion + "->" + spigotPluginVersion + ")"));
                BungeeCord.getInstance().getConsole().sendMessage(TextComponent.fromLegacyText(Shutdown.messages.getOrDefault("console-prefix", "none") + "§7Download at: §6https://www.spigotmc.org/resources/" + ID + "/updates"));
            } else if(Integer.parseInt(localVer[0]) == Integer.parseInt(onlineVer[0]) && Integer.parseInt(localVer[1]) == Integer.parseInt(onlineVer[1])
                    && Integer.parseInt(localVer[2]) < Integer.parseInt(onlineVer[2])){
                BungeeCord.getInstance().getConsole().sendMessage(TextComponent.fromLegacyText(Shutdown.messages.getOrDefault("console-prefix", "none") + "§cNew Patch available! (" + localPluginVersion + "->" + spigotPluginVersion + ")"));
                BungeeCord.getInstance().getConsole().sendMessage(TextComponent.fromLegacyText(Shutdown.messages.getOrDefault("console-prefix", "none") + "§7Download at: §6https://www.spigotmc.org/resources/" + ID + "/updates"));
            } else {
                BungeeCord.getInstance().getConsole().sendMessage(TextComponent.fromLegacyText(Shutdown.messages.getOrDefault("console-prefix", "none") + "§cProbably developing new update! (OnlineVersion->" + spigotPluginVersion + "->" + localPluginVersion + "<-LocalVersion)"));
            }
        }
    }
}
