/*
 * Prints debug lines to standard output and appends them to a debug.log file in the plugin folder,
 * but only once debugging has been switched on. The constructor copies its arguments into static
 * fields, so log and purgeOld are used statically after one instance has been created. Until then
 * debug stays false and log returns at once. The Spigot plugin is preferred for the version tag,
 * and the Bungee plugin is used only when the Spigot one is null.
 */
package de.dorsalix.shutdown.shared;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.bukkit.plugin.Plugin;

public class DebugLogger {

	private static boolean debug = false;

	private static Plugin spigot = null;
	private static net.md_5.bungee.api.plugin.Plugin bungee = null;

	/**
	 * Each new instance overwrites the shared static settings, so the most recently constructed
	 * logger decides for the whole process.
	 */
	public DebugLogger(boolean debug, Plugin spigot, net.md_5.bungee.api.plugin.Plugin bungee) {
		DebugLogger.spigot = spigot;
		DebugLogger.bungee = bungee;
		DebugLogger.debug = debug;
	}

	public static void log(String message, Class from) {
		if (!debug)
			return;

		// Example: with Spigot version 1.2 and a call from CheckForUpdate, the line reads
		// "[DEBUG-SHUTDOWN-SPIGOT-v.1.2] (Dispatcher:
		// de.dorsalix.shutdown.shared.update.CheckForUpdate) message".
		String output = "[DEBUG-SHUTDOWN-" + (spigot != null ? "SPIGOT" : "BUNGEE") + "-v."
				+ (spigot != null ? spigot.getDescription().getVersion() : bungee.getDescription().getVersion())
				+ "] (Dispatcher: " + from.getName() + ") " + message;
		System.out.println(output);
		writeDebugLog(output);
	}

	private static void writeDebugLog(String msg) {
		String path = "plugins/ShutDown/"; // Location for your log file
		String logFile = "debug.log"; // Name of log file

		try {
			File file = new File(path, logFile);
			if (!file.exists())
				file.createNewFile();
			// Append mode keeps earlier lines, and the writer is opened and closed for every
			// single message.
			FileWriter fw = new FileWriter(path + logFile, true);
			fw.write(msg + "\n");
			fw.close();
		} catch (IOException ex) {
			System.out.println(ex);
		}
	}

	/**
	 * Deleting the file here lets a fresh session start with an empty debug log.
	 */
	public static void purgeOld() {
		File f = new File("plugins/ShutDown/","debug.log");
		if(f.exists())
			f.delete();
	}
}
