/*
 * Asks the SpigotMC update API for the published version string and compares it with the running
 * plugin's version. It reports the outcome as prefixed, colour-coded messages through the callback
 * and can start AutoUpdater. The whole check runs synchronously inside the constructor, so
 * constructing the object performs network I/O on the calling thread. Versions are split on dots.
 * Two-part local versions are compared on major and minor, and longer ones on major, minor and
 * patch. Any case where the online version is not found newer ends in the "Probably developing"
 * message.
 */
package de.dorsalix.shutdown.shared.update;

import de.dorsalix.shutdown.shared.DebugLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class CheckForUpdate {
	private UpdateCallback<String> callback;
	private Plugin spigot;
	private net.md_5.bungee.api.plugin.Plugin bungee;
	/**
	 * Resource id placed in both the version query and the download link shown to users.
	 */
	private static final int ID = 65805;
	private final String localPluginVersion;
	private String spigotPluginVersion;
	private final String prefix;
	private final boolean autoUpdate;
	private AutoUpdater updater;

	public CheckForUpdate(UpdateCallback<String> callback, Plugin spigot, net.md_5.bungee.api.plugin.Plugin bungee,
			String prefix, boolean autoUpdate) {
		this.callback = callback;
		this.spigot = spigot;
		this.bungee = bungee;
		this.prefix = prefix;
		this.localPluginVersion = spigot != null ? spigot.getDescription().getVersion()
				: bungee.getDescription().getVersion();
		this.autoUpdate = autoUpdate;
		// The updater is built up front from the same plugins and callback, so each branch only
		// needs to call update().
		this.updater = new AutoUpdater(spigot, bungee, callback);
		// Because the check runs here, the callback and prefix must already be usable when the
		// object is constructed.
		check();
	}

	private void check() {
		DebugLogger.log("Requesting https://api.spigotmc.org/legacy/update.php?resource=" + ID + " for a version check",
				CheckForUpdate.class); // DEBUG
		try {
			HttpsURLConnection c = (HttpsURLConnection) new URL(
					"https://api.spigotmc.org/legacy/update.php?resource=" + ID).openConnection();
			c.setRequestMethod("GET");
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
				// Only the first response line is read, since it carries the bare version string.
				this.spigotPluginVersion = reader.readLine(); // get version from spigot
			}
		} catch (IOException e) {
			// On a network failure the method reports once and returns without comparing anything.
			this.callback.call(this.prefix + "§cUpdate checker failed!");
			e.printStackTrace();
			return;
		}
		// Identical version strings end the check silently, with no message to the callback.
		if (localPluginVersion.equals(spigotPluginVersion)) {
			return;
		} else {
			String[] onlineVer = spigotPluginVersion.split("\\.");// = online version from spigot
			String[] localVer = localPluginVersion.split("\\.");// = version of local plugin
			DebugLogger.log("Analysing response...", Update.class); // DEBUG
			// Example: local "1.4" has two parts and is compared on major and minor only, while
			// "1.4.2" has three parts and takes the branch that also compares the patch.
			if (localVer.length <= 2) { // this checks the depth of the plugin version eg. string1.2.1 = depth of 3
				// Example: local 1.4 against online 2.0 gives 1 < 2, which is a major update.
				if (Integer.parseInt(localVer[0]) < Integer.parseInt(onlineVer[0])) {
					callback.call(
							this.prefix + "§cNew Major Update available! (" + localPluginVersion + "->" + spigotPluginVersion + ")");
							callback.call(this.prefix + "§7Download at: §6https://www.spigotmc.org/resources/" + ID + "/updates");
					DebugLogger.log("Auto-Download = " + autoUpdate, CheckForUpdate.class); // DEBUG
					if (this.autoUpdate) {
						// The major-update download notice goes straight to the console sender
						// rather than through the callback, unlike the minor and patch notices.
						Bukkit.getConsoleSender().sendMessage(this.prefix + "§aDownloading Major Update...");
						this.updater.update();
					}
				} else {
					// Example: local 1.4 against online 1.5 has equal majors and 4 < 5, which is a
					// minor update.
					if (Integer.parseInt(localVer[0]) == Integer.parseInt(onlineVer[0]) && Integer.parseInt(localVer[1]) < Integer.parseInt(onlineVer[1])) {
						callback.call(this.prefix + "§cNew Minor Update available! (" + localPluginVersion + "->"
								+ spigotPluginVersion + ")");
						callback.call(this.prefix + "§7Download at: §6https://www.spigotmc.org/resources/" + ID + "/updates");
						DebugLogger.log("Auto-Download = " + autoUpdate, CheckForUpdate.class); // DEBUG
						if (this.autoUpdate) {
							callback.call(this.prefix + "§aDownloading Minor Update...");
							this.updater.update();
						}
					} else {
						// Example: local 1.5 against online 1.4, or local 1.4 against online
						// 1.4.1, matches neither test and lands here.
						callback.call(this.prefix + "§cProbably developing new update! (OnlineVersion->" + spigotPluginVersion + "->"
								+ localPluginVersion + "<-LocalVersion)");
					}
				}
			} else {
				if (Integer.parseInt(localVer[0]) < Integer.parseInt(onlineVer[0])) {
					callback.call(
							this.prefix + "§cNew Major Update available! (" + localPluginVersion + "->" + spigotPluginVersion + ")");
							callback.call(this.prefix + "§7Download at: §6https://www.spigotmc.org/resources/" + ID + "/updates");
					DebugLogger.log("Auto-Download = " + autoUpdate, CheckForUpdate.class); // DEBUG
					if (this.autoUpdate) {
						Bukkit.getConsoleSender().sendMessage(this.prefix + "§aDownloading Major Update...");
						this.updater.update();
					}
				} else if (Integer.parseInt(localVer[0]) == Integer.parseInt(onlineVer[0]) && Integer.parseInt(localVer[1]) < Integer.parseInt(onlineVer[1])) {
					// Minor check for three-part versions. Example: local 1.4.2 against online
					// 1.5.0 gives 4 < 5.
					callback.call(
							this.prefix + "§cNew Minor Update available! (" + localPluginVersion + "->" + spigotPluginVersion + ")");
							callback.call(this.prefix + "§7Download at: §6https://www.spigotmc.org/resources/" + ID + "/updates");
					DebugLogger.log("Auto-Download = " + autoUpdate, CheckForUpdate.class); // DEBUG
					if (this.autoUpdate) {
						Bukkit.getConsoleSender().sendMessage(this.prefix + "§aDownloading Minor Update...");
						this.updater.update();
					}
				} else if (Integer.parseInt(localVer[0]) == Integer.parseInt(onlineVer[0]) && Integer.parseInt(localVer[1]) == Integer.parseInt(onlineVer[1])
						&& Integer.parseInt(localVer[2]) < Integer.parseInt(onlineVer[2])) {
					// Example: local 1.4.2 against online 1.4.10 compares the numbers 2 < 10 and
					// so reports a patch, where a plain string comparison would not.
					callback.call(this.prefix + "§cNew Patch available! (" + localPluginVersion + "->" + spigotPluginVersion + ")");
					callback.call(this.prefix + "§7Download at: §6https://www.spigotmc.org/resources/" + ID + "/updates");
					DebugLogger.log("Auto-Download = " + autoUpdate, CheckForUpdate.class); // DEBUG
					if (this.autoUpdate) {
						callback.call(this.prefix + "§aDownloading Patch...");
						this.updater.update();
					}
				} else {
					// Example: local 1.4.3 against online 1.4.2 reaches this fallback.
					callback.call(this.prefix + "§cProbably developing new update! (OnlineVersion->" + spigotPluginVersion + "->"
							+ localPluginVersion + "<-LocalVersion)");
				}
			}
		}
	}
}// end of class
