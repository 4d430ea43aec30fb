package de.dorsalix.shutdown.spigot.utils;

import de.dorsalix.shutdown.spigot.ShutDown;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.bukkit.Bukkit;

/**
 * Debug output goes to both the server log and plugins/ShutDown/debug.log.
 */
public class DebugLogger {

    /**
     * This method will log some execution-related information onto the console prefixed with "DEBUG"<br/>
     * It will also write this information into debug.log
     *
     * @param message the message that should be logged
     * @param from    the class were this method is called from
     */
    public static void log(String message, Class from) {
        // Nothing is logged or written unless the debug setting is on.
        if (!ShutDown.debug) {
            return;
        }
        String output = "[DEBUG-SHUTDOWN-SPIGOT-v." + ShutDown.getPlugin().getDescription().getVersion() + "] (Dispatcher: " + from.getName() + ") " + message;
        Bukkit.getLogger().info(output);
        writeDebugLog(output);
    }

    private static void writeDebugLog(String msg) {
        String path = "plugins/ShutDown/";
        String logFile = "debug.log";
        try {
            File file = new File(path, logFile);

            if (!file.exists()) {
                file.createNewFile();
            }
            // Appends one line per call, opening and closing the file each time. If
            // plugins/ShutDown does not exist, an IOException is printed and the line is lost.
            FileWriter fw = new FileWriter(path + logFile, true);
            fw.write(msg + "\n");
            fw.close();

        }
        catch (IOException ex) {
            // Failures are only printed, so logging never throws into the caller.
            System.out.println(ex);
        }
    }

    /**
     * Deletes debug.log if present; does nothing when it is missing.
     */
    public static void purgeOld() {
        File file = new File("plugins/ShutDown/", "debug.log");
        if (file.exists()) {
            file.delete();
        }
    }
}
