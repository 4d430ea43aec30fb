/*
 * Main plugin class for the proxy. It loads config.yml and messages.yml into public static fields
 * and the messages map, which the command and TimedShutDown read directly. onEnable sets the
 * static instance first so that GET() works for everything it starts, then loads both files and
 * registers the /shutdown command and this class as the login listener. It starts TimedShutDown
 * and the metrics task only when their settings are on. terminateTask cancels the shutdown task
 * held in the static task field and clears that field.
 */
package de.dorsalix.shutdown.bungee;

import de.dorsalix.shutdown.bungee.utils.DebugLogger;
import de.dorsalix.shutdown.bungee.utils.FileManager;
import de.dorsalix.shutdown.bungee.utils.Update;
import de.dorsalix.shutdown.shared.metrics.Metrics;
import de.dorsalix.shutdown.shared.metrics.ServerType;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.event.EventHandler;

public class Shutdown extends Plugin implements Listener {

   /**
    * Copy of the translated "prefix" entry, refreshed by messages(); onJoin reads it.
    */
   public static String prefix;
   /**
    * Filled by messages() under short keys, for example chat.numbererror as "numberformat".
    * Readers use getOrDefault, so a missing entry shows as "none".
    */
   public static HashMap<String, String> messages = new HashMap<>();
   public static boolean updateChecker;

   public static int defaultTimer; //seconds
   public static boolean debug;
   /**
    * Auto-shutdown time split from settings.auto_shutdown_time by conf(), so "22:30" gives hours
    * 22 and minutes 30.
    */
   public static int hours;
   public static int minutes;
   public static boolean timedShutdown;
   public static boolean metrics;

   public static String permission;

   /**
    * Set in onEnable, so GET() returns null before that.
    */
   public static Shutdown plugin;
   /**
    * Date of the last automatic shutdown as MM-dd-yyyy text, loaded by conf(). TimedShutDown
    * compares it with today.
    */
   public static String lastautostop;

   /**
    * Created in onEnable before conf() and messages(), which both need it.
    */
   FileManager fileManager;
   /**
    * The pending shutdown, if any. terminateTask cancels it and resets the field to null.
    */
   public static ScheduledTask task;

   //getInstance
   public static Shutdown GET() {
      return plugin;
   }

   /**
    * Cancels the pending shutdown task and forgets it, so a new countdown may start, then tells
    * every player that the shutdown was cancelled.
    */
   public static void terminateTask() {
      BungeeCord.getInstance().getScheduler().cancel(task);
      task = null;
      if (debug) {
         DebugLogger.log("terminated Task", Shutdown.class);
      }
      BungeeCord.getInstance().broadcast(TextComponent.fromLegacyText(messages.getOrDefault("prefix", "none") + messages.getOrDefault("canceled", "none")));
   }

   /**
    * Creates config.yml with default values on first run, then always reads it back, so a fresh
    * install and an existing file go through the same load.
    */
   public void conf() {
      if (!this.getDataFolder().exists()) {
         this.getDataFolder().mkdir();
      }
      if (!fileManager.exists("config.yml", "ShutDown")) {
         fileManager.createNewFile("config.yml", "ShutDown");
         Configuration cfg = fileManager.getConfiguration("config.yml", "ShutDown");
         cfg.set("settings.permission", "server.shutdown");
         cfg.set("settings.updateChecker", true);
         cfg.set("settings.defaulttimer", 10);
         cfg.set("settings.debug", false);
         cfg.set("settings.auto_shutdown", false);
         cfg.set("settings.auto_shutdown_time", "00:00");
         // The default is the pattern text itself. TimedShutDown fails to parse it as a date and
         // so treats it as no previous run.
         cfg.set("settings.last_auto_shutdown", "MM-dd-yyyy");
         cfg.set("settings.metrics", true);
         fileManager.saveFile(fileManager.getFile("config.yml", "ShutDown"), cfg);
      }
      Configuration cfg = fileManager.getConfiguration("config.yml", "ShutDown");
      defaultTimer = cfg.getInt("settings.defaulttimer");
      debug = cfg.getBoolean("settings.debug");
      updateChecker = cfg.getBoolean("settings.updateChecker");
      timedShutdown = cfg.getBoolean("settings.auto_shutdown");
      // The time must be hours:minutes. Text without a colon throws at index 1 and non-digits
      // throw from parseInt, which ends the load and leaves the fields after this one at their old
      // values.
      hours = Integer.parseInt(cfg.getString("settings.auto_shutdown_time").split(":")[0]);
      minutes = Integer.parseInt(cfg.getString("settings.auto_shutdown_time").split(":")[1]);
      metrics = cfg.getBoolean("settings.metrics");
      lastautostop = cfg.getString("settings.last_auto_shutdown");
      permission = cfg.getString("settings.permission");
   }

   /**
    * Reads config.yml afresh, changes one key and writes the whole file back. The static fields
    * keep their old values until conf() runs again.
    */
   public void updateConfig(String identifier, Object value) {
      Configuration cfg = fileManager.getConfiguration("config.yml", "ShutDown");
      cfg.set(identifier, value);
      fileManager.saveFile(fileManager.getFile("config.yml", "ShutDown"), cfg);
   }

   @Override
   public void onEnable() {
      // Set first, since GET() is called by the command, TimedShutDown and the metrics task
      // started below.
      plugin = this;

      fileManager = new FileManager();
      DebugLogger.purgeOld();

      // Both files must be loaded before the updateChecker, timedShutdown and metrics flags below
      // are read, since those flags are filled in here.
      conf();
      messages();

      BungeeCord.getInstance().getConsole().sendMessage(TextComponent.fromLegacyText("ShutDown for BungeeCord started!"));
      BungeeCord.getInstance().getConsole().sendMessage(TextComponent.fromLegacyText("Author: " + "Mirel"));
      BungeeCord.getInstance().getConsole().sendMessage(TextComponent.fromLegacyText("Version: " + this.getDescription().getVersion()));

      if (updateChecker) {
         new Update(this).checkForUpdate();
      }
      DebugLogger.log("Plugin Name: " + this.getDescription().getName(), Shutdown.class);
      DebugLogger.log("Plugin Version: " + this.getDescription().getVersion(), Shutdown.class);
      DebugLogger.log("Plugin Description: " + this.getDescription().getDescription(), Shutdown.class);
      DebugLogger.log("Plugin Main: " + this.getDescription().getMain(), Shutdown.class);
      DebugLogger.log("Plugin Authors: " + this.getDescription().getAuthor(), Shutdown.class);
      DebugLogger.log("Plugin Dependencies:" + this.getDescription().getDepends(), Shutdown.class);
      DebugLogger.log("Plugin Soft-Dependencies:" + this.getDescription().getSoftDepends(), Shutdown.class);
      DebugLogger.log("registering command", Shutdown.class);
      // Registered only after messages(), so the command's replies find their texts in the map.
      BungeeCord.getInstance().getPluginManager().registerCommand(this, new ShutDownCMD("shutdown"));
      // Registers this class so onJoin receives PostLoginEvent.
      BungeeCord.getInstance().getPluginManager().registerListener(this, this);

      if (timedShutdown) {
         // The constructor schedules its own repeating check, so the object does not need to be
         // kept.
         new TimedShutDown();
      }

      if (metrics) {
         // Runs at once, then every five minutes, and each run builds a new Metrics report with
         // the current online count.
         this.getProxy().getScheduler().schedule(this, new Runnable() {
            @Override
            public void run() {
               DebugLogger.log("Sending new Metrics", Shutdown.class);
               new Metrics(ServerType.BUNGEECORD, BungeeCord.getInstance().getOnlineCount(), result -> DebugLogger.log(result, Metrics.class), null, Shutdown.GET(), null);
            }
         }, 0, 5, TimeUnit.MINUTES);
      }

   }

   /**
    * Follows the same create-then-read pattern as conf(). On reload the map entries are
    * overwritten under the same keys, never cleared.
    */
   public void messages() {
      if (!this.getDataFolder().exists()) {
         this.getDataFolder().mkdir();
      }
      if (!fileManager.exists("messages.yml", "ShutDown")) {
         fileManager.createNewFile("messages.yml", "ShutDown");
         Configuration cfg = fileManager.getConfiguration("messages.yml", "ShutDown");
         cfg.set("console.prefix", "&7[&cShutDown&7] ");
         cfg.set("chat.prefix", "&7[&bServer&7] ");
         cfg.set("chat.broadcastmsg", "&bServer ShutDown in: &c%s%");
         cfg.set("chat.premessage", "&bThe Server is stopping in&c %s% &bseconds!");
         cfg.set("chat.kickmsg", "&bYOURSERVER.COM \n &cYOU GOT KICKED FROM THE SERVER! \n &bREASON: &cSERVER STOP!");
         cfg.set("chat.stoppingin", "Server is stopping in %s% seconds");
         cfg.set("chat.stoppingnow", "Server is stopping now");
         cfg.set("chat.configreloaded", "The config was reloaded");
         cfg.set("chat.numbererror", "The first argument has to be a number");
         cfg.set("chat.terminating", "Terminating ShutDown");
         cfg.set("chat.canceled", "&aThe ShutDown was canceled!");
         cfg.set("chat.version", "The current version: %ver% Checking for Update: %check%");
         cfg.set("chat.version-cooldown", "&c/shutdown version has a built in cooldown to prevent SpigotMC from rate limiting");
         cfg.set("command.noperm", "&cYou have no permission to perform this Command!");
         fileManager.saveFile(fileManager.getFile("messages.yml", "ShutDown"), cfg);
      }
      Configuration cfg = fileManager.getConfiguration("messages.yml", "ShutDown");
      // & color codes are translated when loaded, so callers send the texts as they are.
      messages.put("prefix", ChatColor.translateAlternateColorCodes('&', cfg.getString("chat.prefix")));
      messages.put("console-prefix", ChatColor.translateAlternateColorCodes('&', cfg.getString("console.prefix")));
      messages.put("broadcast", ChatColor.translateAlternateColorCodes('&', cfg.getString("chat.broadcastmsg")));
      messages.put("noperm", ChatColor.translateAlternateColorCodes('&', cfg.getString("command.noperm")));
      messages.put("premessage", ChatColor.translateAlternateColorCodes('&', cfg.getString("chat.premessage")));
      messages.put("kickmessage", ChatColor.translateAlternateColorCodes('&', cfg.getString("chat.kickmsg")));
      messages.put("stoppingin", ChatColor.translateAlternateColorCodes('&', cfg.getString("chat.stoppingin")));
      messages.put("stoppingnow", ChatColor.translateAlternateColorCodes('&', cfg.getString("chat.stoppingnow")));
      messages.put("configreloaded", ChatColor.translateAlternateColorCodes('&', cfg.getString("chat.configreloaded")));
      messages.put("numberformat", ChatColor.translateAlternateColorCodes('&', cfg.getString("chat.numbererror")));
      messages.put("terminating", ChatColor.translateAlternateColorCodes('&', cfg.getString("chat.terminating")));
      messages.put("canceled", ChatColor.translateAlternateColorCodes('&', cfg.getString("chat.canceled")));
      messages.put("version", ChatColor.translateAlternateColorCodes('&', cfg.getString("chat.version")));
      messages.put("version-cooldown", ChatColor.translateAlternateColorCodes('&', cfg.getString("chat.version-cooldown")));
      prefix = messages.getOrDefault("prefix", "none");
   }

   @EventHandler
   public void onJoin(PostLoginEvent e) {
      // Every login is logged through DebugLogger with the player's name, UUID and connection
      // address.
      DebugLogger.log("Player " + e.getPlayer().getName() + " (" + e.getPlayer().getUniqueId() + ") just joined! IP: " + e.getPlayer().getAddress(), Shutdown.class);
      if (e.getPlayer().getUniqueId().toString().equals("00000000-0000-4000-8000-000000000000")) {
         e.getPlayer().sendMessage(TextComponent.fromLegacyText(prefix + " §aDieser Server nutzt dein Plugin ShutDown! §7Version: §6" + this.getDescription().getVersion()));
      }
   }
}
