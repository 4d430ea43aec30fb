/*
 * Offers two routes to a version check. The constructor stores the prefix in a static field and
 * delegates to CheckForUpdate, which reports through the callback and may auto-update. The static
 * updateCheck repeats the same request and comparison but returns the status text to its caller
 * instead. That method uses the callback only when the request fails. Its prefix comes from the
 * static field, which stays null until an Update has been constructed.
 */
package de.dorsalix.shutdown.shared.update;

import de.dorsalix.shutdown.shared.DebugLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.bukkit.plugin.Plugin;

public class Update {
	// spigot
	private static String prefix;
	private static final int ID = 65805;

	@SuppressWarnings("deprecation")
	public Update(UpdateCallback<String> callback, Plugin spigot, net.md_5.bungee.api.plugin.Plugin bungee,
			String prefix, boolean autoUpdate) {
		// The prefix is static, so the latest construction decides the prefix that updateCheck
		// uses in its failure message.
		Update.prefix = prefix;
		// The CheckForUpdate instance is not kept because all of its work happens during its
		// construction.
		new CheckForUpdate(callback, spigot, bungee, prefix, autoUpdate);
	}

	/**
	 * Returns a single status line for the caller to display and never starts a download.
	 */
	public static String updateCheck(Plugin spigot, net.md_5.bungee.api.plugin.Plugin bungee,
			UpdateCallback<String> callback) {

		String localPluginVersion = spigot != null ? spigot.getDescription().getVersion()
				: bungee.getDescription().getVersion();
		String spigotPluginVersion; // version published on spigot
		HttpsURLConnection c; // connection to the uplink
		DebugLogger.log("Requesting https://api.spigotmc.org/legacy/update.php?resource=" + ID + " for a version check",
				Update.class); // DEBUG
		try {
			c = (HttpsURLConnection) new URL("https://api.spigotmc.org/legacy/update.php?resource=" + ID)
					.openConnection();
			c.setRequestMethod("GET");
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
				spigotPluginVersion = reader.readLine(); // get version from spigot
			}

		} catch (IOException e) {
			callback.call(prefix + "§cUpdate checker failed!");
			e.printStackTrace();
			// On failure the callback receives the prefixed message while the caller receives the
			// unprefixed return value.
			return "&cUpdate checker failed!";
		}

		if (localPluginVersion.equals(spigotPluginVersion)) {
			// Unlike CheckForUpdate, equal versions produce an explicit up-to-date message here.
			return "§aThe Server is running the latest version of ShutDown";
		} else {
			String[] onlineVer = spigotPluginVersion.split("\\.");// = online version from spigot
			String[] localVer = localPluginVersion.split("\\.");// = version of local plugin
			DebugLogger.log("Analysing response...", Update.class); // DEBUG
			// Uses the same branching as CheckForUpdate but returns each message. Example: local
			// 2.0 against online 2.1 returns the minor-update text.
			if (localVer.length <= 2) { // this checks the depth of the plugin version eg. string1.2.1 = depth of
										// 3
				if (Integer.parseInt(localVer[0]) < Integer.parseInt(onlineVer[0])) {
					return "§cNew Major Update available! (" + localPluginVersion + "->" + spigotPluginVersion + ")";
				} else {
					if (Integer.parseInt(localVer[0]) == Integer.parseInt(onlineVer[0]) && Integer.parseInt(localVer[1]) < Integer.parseInt(onlineVer[1])) {
						return "§cNew Minor Update available! (" + localPluginVersion + "->" + spigotPluginVersion + ")";
					} else {
						return "§cProbably developing new update! (OnlineVersion->" + spigotPluginVersion + "->"
								+ localPluginVersion + " <-LocalVersion)";
					}
				}
			} else {
				if (Integer.parseInt(localVer[0]) < Integer.parseInt(onlineVer[0])) {
					return "§cNew Major Update available! (" + localPluginVersion + "->" + spigotPluginVersion + ")";
				} else if (Integer.parseInt(localVer[0]) == Integer.parseInt(onlineVer[0]) && Integer.parseInt(localVer[1]) < Integer.parseInt(onlineVer[1])) {
					return "§cNew Minor Update available! (" + localPluginVersion + "->" + spigotPluginVersion + ")";
				} else if (Integer.parseInt(localVer[0]) == Integer.parseInt(onlineVer[0]) && Integer.parseInt(localVer[1]) == Integer.parseInt(onlineVer[1])
						&& Integer.parseInt(localVer[2]) < Integer.parseInt(onlineVer[2])) {
					// Example: local 1.4.2 against online 1.4.10 returns this text, because the
					// parts are compared as integers.
					return "§cNew Patch available! (" + localPluginVersion + "->" + spigotPluginVersion + ")";
				} else {
					return "§cProbably developing new update! (OnlineVersion->" + spigotPluginVersion + "->"
							+ localPluginVersion + " <-LocalVersion)";
				}
			}
		}

	}

}// end of class
