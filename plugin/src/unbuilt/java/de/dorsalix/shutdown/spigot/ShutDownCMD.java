/*
 * Handles the shutdown command for players and for every other sender, such as the console.
 * Players must pass PermissionValidator and hold ShutDown.permission, while other senders get no
 * check. The first argument picks the action: none schedules with ShutDown.defaultTimer, "now"
 * asks for an immediate stop, and a lone number schedules that many seconds. Help, terminate,
 * reload and version show the help text, call ShutDown.terminateTask, call FileManager.load or
 * report the version. Shutdown actions only fire a ServerShutDownEvent and reply, leaving the stop
 * itself to listeners, and version requests share one cooldown list.
 */
package de.dorsalix.shutdown.spigot;

import de.dorsalix.shutdown.spigot.api.ServerShutDownEvent;
import de.dorsalix.shutdown.spigot.utils.DebugLogger;
import de.dorsalix.shutdown.spigot.utils.FileManager;
import de.dorsalix.shutdown.spigot.utils.PermissionValidator;
import de.dorsalix.shutdown.spigot.utils.PluginInformation;
import de.dorsalix.shutdown.spigot.utils.ShutDownMethods;
import de.dorsalix.shutdown.spigot.utils.Update;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

@SuppressWarnings("deprecation")
public class ShutDownCMD implements CommandExecutor {

    /**
     * Ids that asked for the version within the last 40 ticks; each entry is added on a request
     * and removed later by a delayed task.
     */
    private final List<UUID> versionCooldown = new ArrayList<>();
    /**
     * Generated once per executor and used by every non-Player sender, so the console and any
     * other such sender share one version cooldown.
     */
    private final UUID consoleUUID = UUID.randomUUID();

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Each argument is wrapped in spaces for the debug log only, e.g. args {"now"} log as the
        // label followed by " now ".
        StringBuilder sb = new StringBuilder();
        for (String s : args) {
            sb.append(" ");
            sb.append(s);
            sb.append(" ");
        }
        if (sender instanceof Player) {
            // Passed to DebugLogger before any permission check, so rejected attempts are
            // included.
            DebugLogger.log("command triggered by Player! Name: " + sender.getName() + "; IsOp: " + (sender.isOp() ? "yes" : "no") + "; HasPerm: " + sender.hasPermission(ShutDown.permission) + "; Message: " + label + sb, this.getClass());
            // A rejected player gets nothing further from this method, and the command still
            // counts as handled.
            if (!PermissionValidator.validate((Player) sender)) {
                return true;
            }
            Player player = (Player) sender;
            // The node is the one from settings.permission, as in the validator above.
            if (player.hasPermission(ShutDown.permission)) {
                // No arguments means the default delay from ShutDown.defaultTimer with the
                // SCHEDULED method.
                if (args.length == 0) {
                    // The reply is sent whatever listeners do with the event, because the event is
                    // not inspected after callEvent.
                    ServerShutDownEvent event = new ServerShutDownEvent(ShutDown.defaultTimer, ShutDownMethods.SCHEDULED);
                    Bukkit.getPluginManager().callEvent(event);
                    player.sendMessage(ShutDown.messages.getOrDefault("prefix", "none") + ShutDown.messages.getOrDefault("stoppingin", "none").replace("%s%", String.valueOf(ShutDown.defaultTimer)));
                } else if (args[0].equalsIgnoreCase("now")) {
                    // Zero seconds together with NOW marks an immediate shutdown for the
                    // listeners.
                    ServerShutDownEvent event = new ServerShutDownEvent(0, ShutDownMethods.NOW);
                    Bukkit.getPluginManager().callEvent(event);
                    player.sendMessage(ShutDown.messages.getOrDefault("prefix", "none") + ShutDown.messages.getOrDefault("stoppingnow", "none"));
                } else if (args[0].equalsIgnoreCase("help") || args[0].equalsIgnoreCase("h") || args[0].equalsIgnoreCase("info")) {
                    // The prefix is added once, in front of the first help line.
                    player.sendMessage(ShutDown.messages.getOrDefault("prefix", "none") +
                            "--- Help for ShutDown ---\n\n" +
                            "/shutdown - stops the Server with an delay of ten seconds\n" +
                            "/shutdown now - stops the Server instantly\n" +
                            "/shutdown <amount> - stops the Server with an delay of the given amount in seconds\n" +
                            "/shutdown help|h|info - shows this \n" +
                            "/shutdown reload|rl - reloads the config.yml and the messages.yml\n" +
                            "/shutdown version|ver|v - shows the version of the plugin and checks for updates\n" +
                            "/shutdown terminate - cancels a shutdown");
                } else if (args[0].equalsIgnoreCase("terminate")) {
                    // The reply is sent first and ShutDown.terminateTask is called afterwards; its
                    // outcome is not reported back here.
                    player.sendMessage(ShutDown.messages.getOrDefault("prefix", "none") + ShutDown.messages.getOrDefault("terminating", "none"));
                    ShutDown.terminateTask();
                } else if (args[0].equalsIgnoreCase("reload") || args[0].equalsIgnoreCase("rl")) {
                    // The confirmation is read from the messages map before FileManager.load runs,
                    // so it uses the text from before this reload.
                    player.sendMessage(ShutDown.messages.getOrDefault("prefix", "none") + ShutDown.messages.getOrDefault("configreloaded", "none"));
                    new PluginInformation(ShutDown.getPlugin());
                    FileManager.load();
                } else if (args[0].equalsIgnoreCase("version") || args[0].equalsIgnoreCase("ver") || args[0].equalsIgnoreCase("v")) {
                    // A repeat within 40 ticks (two seconds at the normal 20 ticks per second)
                    // gets only the cooldown message, so Update.updateCheck is not called again.
                    if (versionCooldown.contains(player.getUniqueId())) {
                        player.sendMessage(ShutDown.messages.getOrDefault("prefix", "none") + ShutDown.messages.getOrDefault("version-cooldown", "none"));
                        return true;
                    }
                    // Update.updateCheck fills %check%, and the version from plugin.yml fills
                    // %ver%.
                    player.sendMessage(ShutDown.messages.getOrDefault("prefix", "none") + ShutDown.messages.getOrDefault("version", "none").replace("%check%", Update.updateCheck(ShutDown.getPlugin())).replace("%ver%", ShutDown.getPlugin().getDescription().getVersion()));
                    // The id is added only after the reply is sent, so an exception from
                    // updateCheck leaves no cooldown behind.
                    versionCooldown.add(player.getUniqueId());
                    // Runs on the main thread 40 ticks later and ends the cooldown for this
                    // player.
                    new BukkitRunnable() {

                        @Override
                        public void run() {
                            versionCooldown.remove(player.getUniqueId());
                        }
                    }.runTaskLater(ShutDown.getPlugin(), 40);
                } else if (args.length == 1 && (
                        !(args[0].equalsIgnoreCase("now")
                                || args[0].equalsIgnoreCase("terminate")
                                || args[0].equalsIgnoreCase("reload")
                                || args[0].equalsIgnoreCase("rl")
                                || args[0].equalsIgnoreCase("version")
                                || args[0].equalsIgnoreCase("ver")
                                || args[0].equalsIgnoreCase("v"))
                )) {
                    // Only a lone argument reaches here. Two or more arguments with an unknown
                    // first word do nothing.
                    int time;
                    try {
                        // Accepts an optional sign and digits only: "30" gives 30 and "-5" gives
                        // -5, while "30s" or "1.5" lead to the numberformat message.
                        time = Integer.parseInt(args[0]);
                    } catch (NumberFormatException ex) {
                        player.sendMessage(ShutDown.messages.getOrDefault("prefix", "none") + ShutDown.messages.getOrDefault("numberformat", "none"));
                        return true;
                    }
                    // The parsed number is passed on unchanged as the delay in seconds.
                    ServerShutDownEvent event = new ServerShutDownEvent(time, ShutDownMethods.SCHEDULED);
                    Bukkit.getPluginManager().callEvent(event);
                    // %s% in the stoppingin message becomes the requested number of seconds.
                    player.sendMessage(ShutDown.messages.getOrDefault("prefix", "none") + ShutDown.messages.getOrDefault("stoppingin", "none").replace("%s%", String.valueOf(time)));
                }
            } else {
                // Reached by players who passed PermissionValidator but lack ShutDown.permission.
                player.sendMessage(ShutDown.messages.getOrDefault("prefix", "none") + ShutDown.messages.getOrDefault("noperm", "none"));
            }
        } else {
            // Every non-Player sender, including command blocks, takes this branch with no
            // permission check.
            DebugLogger.log("command triggered by CONSOLE! IsOp: " + (sender.isOp() ? "yes" : "no") + "; Message: " + label + sb, this.getClass());
            // Offers the same actions as the player branch, but replies use the console-prefix
            // message instead of prefix.
            if (args.length == 0) {
                ServerShutDownEvent event = new ServerShutDownEvent(ShutDown.defaultTimer, ShutDownMethods.SCHEDULED);
                Bukkit.getPluginManager().callEvent(event);
                sender.sendMessage(ShutDown.messages.getOrDefault("console-prefix", "none") + ShutDown.messages.getOrDefault("stoppingin", "none").replace("%s%", String.valueOf(ShutDown.defaultTimer)));
            } else if (args[0].equalsIgnoreCase("now")) {
                ServerShutDownEvent event = new ServerShutDownEvent(0, ShutDownMethods.NOW);
                Bukkit.getPluginManager().callEvent(event);
                sender.sendMessage(ShutDown.messages.getOrDefault("console-prefix", "none") + ShutDown.messages.getOrDefault("stoppingnow", "none"));
            } else if (args[0].equalsIgnoreCase("help") || args[0].equalsIgnoreCase("h") || args[0].equalsIgnoreCase("info")) {
                sender.sendMessage(ShutDown.messages.getOrDefault("console-prefix", "none") +
                        "--- Help for ShutDown ---\n\n" +
                        "/shutdown - stops the Server with an delay of ten seconds\n" +
                        "/shutdown now - stops the Server instantly\n" +
                        "/shutdown <amount> - stops the Server with an delay of the given amount in seconds\n" +
                        "/shutdown help|h|info - shows this \n" +
                        "/shutdown reload|rl - reloads the config.yml and the messages.yml\n" +
                        "/shutdown version|ver|v - shows the version of the plugin and checks for updates\n" +
                        "/shutdown terminate - cancels a shutdown");
            } else if (args[0].equalsIgnoreCase("terminate")) {
                sender.sendMessage(ShutDown.messages.getOrDefault("console-prefix", "none") + ShutDown.messages.getOrDefault("terminating", "none"));
                ShutDown.terminateTask();
            } else if (args[0].equalsIgnoreCase("reload") || args[0].equalsIgnoreCase("rl")) {
                sender.sendMessage(ShutDown.messages.getOrDefault("console-prefix", "none") + ShutDown.messages.getOrDefault("configreloaded", "none"));
                // As for players, the reply uses the messages loaded before FileManager.load runs.
                new PluginInformation(ShutDown.getPlugin());
                FileManager.load();
            } else if (args[0].equalsIgnoreCase("version") || args[0].equalsIgnoreCase("ver") || args[0].equalsIgnoreCase("v")) {
                // All non-Player senders share consoleUUID, so a request from one of them blocks
                // the others for 40 ticks.
                if (versionCooldown.contains(consoleUUID)) {
                    sender.sendMessage(ShutDown.messages.getOrDefault("console-prefix", "none") + ShutDown.messages.getOrDefault("version-cooldown", "none"));
                    return true;
                }
                sender.sendMessage(ShutDown.messages.getOrDefault("console-prefix", "none") + ShutDown.messages.getOrDefault("version", "none").replace("%check%", Update.updateCheck(ShutDown.getPlugin())).replace("%ver%", ShutDown.getPlugin().getDescription().getVersion()));
                versionCooldown.add(consoleUUID);
                new BukkitRunnable() {

                    @Override
                    public void run() {
                        versionCooldown.remove(consoleUUID);
                    }
                }.runTaskLater(ShutDown.getPlugin(), 40);
            } else if (args.length == 1 && (
                    !(args[0].equalsIgnoreCase("now")
                            || args[0].equalsIgnoreCase("terminate")
                            || args[0].equalsIgnoreCase("reload")
                            || args[0].equalsIgnoreCase("rl")
                            || args[0].equalsIgnoreCase("version")
                            || args[0].equalsIgnoreCase("ver")
                            || args[0].equalsIgnoreCase("v"))
            )) {
                // As in the player branch, a lone unknown word is read as a number of seconds.
                int time = 0;
                try {
                    time = Integer.parseInt(args[0]);
                } catch (NumberFormatException ex) {
                    sender.sendMessage(ShutDown.messages.getOrDefault("console-prefix", "none") + ShutDown.messages.getOrDefault("numberformat", "none"));
                    return true;
                }
                // Fired as SCHEDULED with the parsed delay, so "0" differs from "now", which sends
                // NOW.
                ServerShutDownEvent event = new ServerShutDownEvent(time, ShutDownMethods.SCHEDULED);
                Bukkit.getPluginManager().callEvent(event);
                sender.sendMessage(ShutDown.messages.getOrDefault("console-prefix", "none") + ShutDown.messages.getOrDefault("stoppingin", "none").replace("%s%", String.valueOf(time)));
            }
        }
        // The command was handled, so Bukkit sends no usage text.
        return true;
    }
}
