/*
 * The constructor only stores the two platform handles and the callback. update() then does the
 * whole download synchronously and reports success or I/O failure only through the callback.
 */
package de.dorsalix.shutdown.shared.update;

import de.dorsalix.shutdown.shared.DebugLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.net.ssl.HttpsURLConnection;

import org.bukkit.plugin.Plugin;

/**
 * Downloads the published jar of resource ID into plugins/update/, under the file name of the jar this plugin
 * was loaded from, where the server picks it up at its next start.
 */
public class AutoUpdater {
	private static final int ID = 65805;
	private final Plugin spigot;
	private final net.md_5.bungee.api.plugin.Plugin bungee;
	private final UpdateCallback<String> callback;

	public AutoUpdater(Plugin spigot, net.md_5.bungee.api.plugin.Plugin bungee, UpdateCallback<String> callback) {
		this.spigot = spigot;
		this.bungee = bungee;
		this.callback = callback;
	}

	public void update() {
		DebugLogger.log("Downloading https://www.spigotmc.org/resources/" + ID + "/download", AutoUpdater.class); // DEBUG
		try {
			// The Bungee plugin's own file is preferred. Otherwise the jar is found from where the
			// Spigot plugin's class was loaded, and that location must convert to a URI.
			File jar = bungee != null ? bungee.getFile()
					: new File(spigot.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
			File target = new File("plugins/update", jar.getName());
			// The mkdirs result is ignored; if the folder is missing, the copy below fails with an
			// IOException, which is reported.
			target.getParentFile().mkdirs();
			HttpsURLConnection c = (HttpsURLConnection) new URL(
					"https://www.spigotmc.org/resources/" + ID + "/download").openConnection();
			c.setRequestMethod("GET");
			try (InputStream in = c.getInputStream()) {
				// REPLACE_EXISTING lets this download overwrite a jar left by an earlier run;
				// without it, the copy throws when the file exists.
				Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			callback.call("§aUpdate downloaded to " + target.getPath() + ", it is installed at the next restart");
		} catch (IOException | URISyntaxException e) {
			// Only I/O and URI errors are caught here; any other exception reaches the caller.
			callback.call("§cDownloading the update failed: " + e);
		}
	}
}
