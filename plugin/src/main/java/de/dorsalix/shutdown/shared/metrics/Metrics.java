/*
 * Builds a form body from the server type, player count, plugin version and optional salt, then
 * posts it over HTTPS. It hands either the response body or an error text to the callback. All
 * work runs synchronously inside the constructor, so the calling thread waits for the full network
 * round trip.
 */
package de.dorsalix.shutdown.shared.metrics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

import org.bukkit.plugin.Plugin;

/**
 * Sends one metrics report from the constructor: the server type, the online players, the plugin's version and
 * the salt, if any. The callback gets the server's answer, or the failure.
 */
public class Metrics {
	private static final String URL = "https://metrics.dorsalix.de/shutdown/report.php";

	public Metrics(ServerType type, int players, Callback<String> callback, Plugin spigot,
			net.md_5.bungee.api.plugin.Plugin bungee, String salt) {
		// The Spigot handle wins when both are given. With spigot null, bungee must be non-null.
		String version = spigot != null ? spigot.getDescription().getVersion() : bungee.getDescription().getVersion();
		// Only version and salt are URL-encoded; type and players are appended as they stand. A
		// null salt leaves out the salt field entirely.
		String data = "type=" + type + "&players=" + players + "&version=" + URLEncoder.encode(version, StandardCharsets.UTF_8)
				+ (salt != null ? "&salt=" + URLEncoder.encode(salt, StandardCharsets.UTF_8) : "");
		try {
			HttpsURLConnection c = (HttpsURLConnection) new URL(URL).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(data.getBytes(StandardCharsets.UTF_8));
			}
			try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
				// Response lines are joined with a newline, so a multi-line answer reaches the
				// callback as one string.
				callback.call(in.lines().collect(Collectors.joining("\n")));
			}
		} catch (IOException e) {
			// I/O failures go to the callback instead of being thrown.
			callback.call("Sending metrics failed: " + e);
		}
	}
}
