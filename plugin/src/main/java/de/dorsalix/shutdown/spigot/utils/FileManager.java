/*
 * Creates, reads and updates the plugin's two YAML files, config.yml and messages.yml under
 * plugins/ShutDown, and copies their values into the static fields and the messages map of
 * ShutDown. load() is the entry point. It first writes defaults for any missing keys, then reads
 * the messages, then the settings, so each reader finds every key it asks for. Each accessor
 * parses the file from disk again on every call, so no parsed copy is kept between calls and edits
 * to a file are seen on the next read.
 */
package de.dorsalix.shutdown.spigot.utils;

import de.dorsalix.shutdown.spigot.ShutDown;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class FileManager {

    /**
     * The relative path is resolved against the server process's working directory.
     */
    public static File getConfigFile() {
        return new File("plugins/ShutDown", "config.yml");
    }

    /**
     * Parses the file anew on every call, and a file that does not exist yields an empty
     * configuration.
     */
    public static FileConfiguration getConfigFileConfiguration() {
        return YamlConfiguration.loadConfiguration(getConfigFile());
    }

    /**
     * Layers defaults over whatever the file already holds and saves the result back. With
     * copyDefaults on, keys already present keep their values and only missing ones are written.
     */
    public static void setStandardConfig() {
        FileConfiguration cfg = getConfigFileConfiguration();

        cfg.options().copyDefaults(true);

        cfg.addDefault("settings.permission", "server.shutdown");
        cfg.addDefault("settings.updateChecker", true);
        cfg.addDefault("settings.default_timer", 10);
        cfg.addDefault("settings.debug", false);
        cfg.addDefault("settings.auto_shutdown", false);
        cfg.addDefault("settings.auto_shutdown_time", "00:00");
        cfg.addDefault("settings.last_auto_shutdown", "MM-dd-yyyy");
        cfg.addDefault("settings.metrics", true);
        cfg.addDefault("settings.autoUpdate", false);
        // A fresh random UUID is offered on every call, but it is saved only while the key is
        // absent, so the first run fixes the salt and later runs keep it.
        cfg.addDefault("settings.salt", UUID.randomUUID().toString());

        cfg.options().header("Thank you for using ShutDown :)\nThis file contains the settings of ShutDown.").copyDefaults(true);

        // A failed save is only printed, and readConfig then reads whatever config.yml is on disk.
        try {
            cfg.save(getConfigFile());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs every settings key to exist; load() arranges this by calling setStandardConfig before
     * this method.
     */
    public static void readConfig() {
        FileConfiguration cfg = getConfigFileConfiguration();

        ShutDown.permission = cfg.getString("settings.permission");
        ShutDown.updateChecker = cfg.getBoolean("settings.updateChecker");
        ShutDown.defaultTimer = cfg.getInt("settings.default_timer");
        ShutDown.debug = cfg.getBoolean("settings.debug");
        ShutDown.timedShutdown = cfg.getBoolean("settings.auto_shutdown");
        // The time string is split on ':' and each half is parsed as an int. For example "23:45"
        // gives hours 23 and minutes 45, and the default "00:00" gives 0 and 0.
        ShutDown.hours = Integer.parseInt(cfg.getString("settings.auto_shutdown_time").split(":")[0]);
        ShutDown.minutes = Integer.parseInt(cfg.getString("settings.auto_shutdown_time").split(":")[1]);
        // Stored as text; the default is the literal pattern "MM-dd-yyyy", not a real date.
        ShutDown.lastautostop = cfg.getString("settings.last_auto_shutdown");
        ShutDown.metrics = cfg.getBoolean("settings.metrics");
        ShutDown.autoUpdate = cfg.getBoolean("settings.autoUpdate");
        ShutDown.salt = cfg.getString("settings.salt");

    }

    public static File getMessageFile() {
        return new File("plugins/ShutDown", "messages.yml");
    }

    public static FileConfiguration getMessages() {
        return YamlConfiguration.loadConfiguration(getMessageFile());
    }

    /**
     * Uses the same merge-and-save pattern as setStandardConfig, so edited messages survive and
     * only missing keys are filled in.
     */
    public static void setStandardMessages() {
        FileConfiguration cfg = getMessages();

        cfg.options().copyDefaults(true);

        cfg.addDefault("console.prefix", "&7[&cShutDown&7] ");

        cfg.addDefault("chat.prefix", "&7[&bServer&7] ");
        cfg.addDefault("chat.broadcastmsg", "&bServer ShutDown in: &c%s%");
        cfg.addDefault("chat.premessage", "&bThe Server is stopping in&c %s% &bseconds!");
        cfg.addDefault("chat.kickmsg",
                "&bYOURSERVER.COM \n" +
                        " &cYOU GOT KICKED FROM THE SERVER! \n" +
                        " &bREASON: &cSERVER STOP!");
        cfg.addDefault("chat.stoppingin", "Server is stopping in %s% seconds");
        cfg.addDefault("chat.stoppingnow", "Server is stopping now");
        cfg.addDefault("chat.configreloaded", "The config was reloaded");
        cfg.addDefault("chat.numbererror", "The first argument has to be a number");
        cfg.addDefault("chat.terminating", "Terminating ShutDown");
        cfg.addDefault("chat.canceled", "&aThe ShutDown was canceled!");
        cfg.addDefault("chat.version", "The current version: %ver% Checking for Update: %check%");
        cfg.addDefault("chat.version-cooldown", "&c/shutdown version has a built in cooldown to prevent SpigotMC from rate limiting");

        cfg.addDefault("command.noperm", "&cYou have no permission to perform this Command!");

        // The header explains the %s% placeholder, which ServerShutDownEvent replaces with the
        // countdown number when it broadcasts.
        cfg.options().header("Thank you for using ShutDown :)\nThis file contains all configurable messages of ShutDown. \n%s% stands for seconds/the countdown \\n is used to go to a new line").copyDefaults(true);

        try {
            cfg.save(getMessageFile());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each message into ShutDown.messages under a short key and turns '&' colour codes into
     * section-sign codes, so "&7[&bServer&7] " becomes "§7[§bServer§7] ". Several map keys differ
     * from their YAML keys: chat.broadcastmsg becomes broadcast, chat.kickmsg becomes kickmessage
     * and chat.numbererror becomes numberformat. Readers use getOrDefault with "none", so a
     * missing entry shows as that word.
     */
    public static void readMessages() {
        FileConfiguration cfg = getMessages();

        //PREFIXES
        ShutDown.messages.put("prefix", ChatColor.translateAlternateColorCodes('&', cfg.getString("chat.prefix")));
        ShutDown.messages.put("console-prefix", ChatColor.translateAlternateColorCodes('&', cfg.getString("console.prefix")));
        //CHAT
        ShutDown.messages.put("broadcast", ChatColor.translateAlternateColorCodes('&', cfg.getString("chat.broadcastmsg")));
        //COMMAND
        ShutDown.messages.put("noperm", ChatColor.translateAlternateColorCodes('&', cfg.getString("command.noperm")));

        ShutDown.messages.put("premessage", ChatColor.translateAlternateColorCodes('&', cfg.getString("chat.premessage")));
        ShutDown.messages.put("kickmessage", ChatColor.translateAlternateColorCodes('&', cfg.getString("chat.kickmsg")));
        ShutDown.messages.put("stoppingin", ChatColor.translateAlternateColorCodes('&', cfg.getString("chat.stoppingin")));
        ShutDown.messages.put("stoppingnow", ChatColor.translateAlternateColorCodes('&', cfg.getString("chat.stoppingnow")));
        ShutDown.messages.put("configreloaded", ChatColor.translateAlternateColorCodes('&', cfg.getString("chat.configreloaded")));
        ShutDown.messages.put("numberformat", ChatColor.translateAlternateColorCodes('&', cfg.getString("chat.numbererror")));
        ShutDown.messages.put("terminating", ChatColor.translateAlternateColorCodes('&', cfg.getString("chat.terminating")));
        ShutDown.messages.put("version", ChatColor.translateAlternateColorCodes('&', cfg.getString("chat.version")));
        ShutDown.messages.put("version-cooldown", ChatColor.translateAlternateColorCodes('&', cfg.getString("chat.version-cooldown")));
        ShutDown.messages.put("canceled", ChatColor.translateAlternateColorCodes('&', cfg.getString("chat.canceled")));
    }

    /**
     * Defaults are written before either reader runs. The finally block makes readMessages run
     * even if writing the message defaults throws, so the map is still filled from whatever
     * messages.yml holds.
     */
    public static void load() {
        setStandardConfig();
        try {
            setStandardMessages();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            readMessages();
        }
        readConfig();
    }

    /**
     * Reloads config.yml first so every other key on disk is kept, sets one string at the given
     * path and saves. A failed save is only printed.
     */
    public static void updateLastShutdown(String identifyer, String value) {
        FileConfiguration cfg = getConfigFileConfiguration();

        cfg.set(identifyer, value);

        try {
            cfg.save(getConfigFile());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
