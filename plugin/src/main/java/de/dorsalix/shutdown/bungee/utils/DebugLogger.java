/*
 * Writes debug lines only while Shutdown.debug is true. log prefixes the proxy version and the
 * calling class, prints to the proxy logger, and appends the same text to
 * plugins/ShutDown/debug.log; purgeOld deletes that file.
 */
package de.dorsalix.shutdown.bungee.utils;

import de.dorsalix.shutdown.bungee.Shutdown;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import net.md_5.bungee.BungeeCord;

/**
 * This class sends Debug-Log-Messages to console
 */
public class DebugLogger {
    public static void log(String message, Class from) {
        if(!Shutdown.debug) return;
        String output = "[DEBUG-SHUTDOWN-BUNGEE-v." + Shutdown.GET().getProxy().getVersion() + "] (Dispatcher: " + from.getName() + ") " + message;
        BungeeCord.getInstance().getLogger().info(output);
        // Console output comes first, so the line still appears when the file write fails.
        writeDebugLog(output);
    }

    private static void writeDebugLog(String msg) {
        String path = "plugins/ShutDown/";
        String logFile = "debug.log";
        try {
            File file = new File(path, logFile);
            if(!file.exists()) file.createNewFile();
            // The file is opened per message and closed at once; a failed create or write, for
            // example when the folder is missing, is printed to standard output and dropped.
            FileWriter fw = new FileWriter(path + logFile,true); //the true will append the new data
            fw.write(msg + "\n");//appends the string to the file
            fw.close();
        } catch(IOException ioe) {
            System.out.println(ioe);
        }
    }

    public static void purgeOld(){
        File file = new File("plugins/ShutDown/", "debug.log");
        if(file.exists()) file.delete();

    }
}
