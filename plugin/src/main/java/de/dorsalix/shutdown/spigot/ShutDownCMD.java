/*
 * Handles the /shutdown command by dispatching on the first argument. No argument or a number
 * starts a scheduled ServerShutDownEvent, "now" starts an immediate one, and "terminate" calls
 * ShutDown.terminateTask. "reload" reruns FileManager.load, "help" prints fixed text, and
 * "version" runs an update check behind a two-second cooldown. Players and other senders go
 * through two near-identical branches that differ in the permission gate and the prefix key. Every
 * reply is looked up in the shared ShutDown.messages map that FileManager.readMessages fills, with
 * "none" used for a missing key. The shutdown work itself happens inside the ServerShutDownEvent
 * constructor, before callEvent notifies listeners.
 */
package de.dorsalix.shutdown.spigot;

import de.dorsalix.shutdown.shared.DebugLogger;
import de.dorsalix.shutdown.shared.update.Update;
import de.dorsalix.shutdown.spigot.api.ServerShutDownEvent;
import de.dorsalix.shutdown.spigot.utils.FileManager;
import de.dorsalix.shutdown.spigot.utils.PermissionValidator;
import de.dorsalix.shutdown.spigot.utils.PluginInformation;
import de.dorsalix.shutdown.spigot.utils.ShutDownMethods;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Handles /shutdown. Every non-Player sender takes the console branch and gets no permission
 * check. Players must pass PermissionValidator and hold settings.permission. The command itself
 * stops nothing; it only fires ServerShutDownEvent or cancels the stored task.
 */
public class ShutDownCMD implements CommandExecutor {

    // Will be used for the version-command
    private final List<UUID> versionCooldown = new ArrayList<>();
    // Will be used for the version-command for console
    private final UUID consoleUUID = UUID.randomUUID();

    /**
     * Every path returns true except the reserved-word check before number parsing, which returns
     * false so Bukkit prints the command's usage. Case is ignored for every keyword, so "NOW" and
     * "Now" behave like "now".
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // Used only for the debug log. Each argument gets a space on both sides, so "a b" becomes
        // " a  b ".
        StringBuilder sb = new StringBuilder();
        for (String s : args) {
            sb.append(" ").append(s).append(" ");
        }

        if(sender instanceof Player) {
            // Logs the raw permission result before PermissionValidator runs, so this line is
            // written even for players the validator then rejects.
            DebugLogger.log("command triggered by Player! Name: " + sender.getName() + "; IsOp: " + (sender.isOp() ? "yes" : "no") + "; HasPerm: " + sender.hasPermission(ShutDown.permission) + "; Message: " + label + sb, getClass());

            // If validation fails the command ends here and returns true, so Bukkit shows no usage
            // text.
            if(!PermissionValidator.validate((Player) sender)){
                return true;
            }

            Player player = (Player) sender;
            // The gate is the node from settings.permission, as in the validator above.
            if (!player.hasPermission(ShutDown.permission)) {
                // A player who passes the validator but lacks the node gets only the noperm reply;
                // prefix and text both fall back to "none" if readMessages never stored those
                // keys.
                player.sendMessage(ShutDown.messages.getOrDefault("prefix", "none") + ShutDown.messages.getOrDefault("noperm", "none"));
            } else {
                if (args.length == 0) {
                    // With no arguments, the delay comes from defaultTimer.
                    ServerShutDownEvent event = new ServerShutDownEvent(ShutDown.defaultTimer, ShutDownMethods.SCHEDULED);
                    Bukkit.getPluginManager().callEvent(event);
                    // This reply is sent even when the constructor marked the event cancelled
                    // because another countdown was still queued.
                    player.sendMessage(ShutDown.messages.getOrDefault("prefix", "none") + ShutDown.messages.getOrDefault("stoppingin", "none").replace("%s%", String.valueOf(ShutDown.defaultTimer)));
                } else {
                    if (args[0].equalsIgnoreCase("now")) {
                        // For NOW the 0 is only logged. The constructor kicks every online player,
                        // runs save-all and calls Bukkit.shutdown() before callEvent runs.
                        ServerShutDownEvent event = new ServerShutDownEvent(0, ShutDownMethods.NOW);
                        Bukkit.getPluginManager().callEvent(event);
                        player.sendMessage(ShutDown.messages.getOrDefault("prefix", "none") + ShutDown.messages.getOrDefault("stoppingnow", "none"));
                    } else {
                        if (args[0].equalsIgnoreCase("help") || args[0].equalsIgnoreCase("h") || args[0].equalsIgnoreCase("info")) {
                            // help() contains newline characters, so the prefix appears only in
                            // front of its first line.
                            player.sendMessage(ShutDown.messages.getOrDefault("prefix", "none") + help());
                        } else {
                            if (args[0].equalsIgnoreCase("terminate")) {
                                player.sendMessage(ShutDown.messages.getOrDefault("prefix", "none") + ShutDown.messages.getOrDefault("terminating", "none"));
                                // The reply goes out before terminateTask(), which additionally
                                // broadcasts its own cancel message to everyone.
                                ShutDown.terminateTask();
                            } else {
                                if (args[0].equalsIgnoreCase("reload") || args[0].equalsIgnoreCase("rl")) {
                                    // The confirmation is sent before FileManager.load() runs, so
                                    // it is shown however the reload turns out.
                                    player.sendMessage(ShutDown.messages.getOrDefault("prefix", "none") + ShutDown.messages.getOrDefault("configreloaded", "none"));
                                    // The new PluginInformation instance is not kept; it is built
                                    // again before the files are reread.
                                    new PluginInformation(ShutDown.getPlugin());
                                    // load() adds missing defaults to config.yml and messages.yml,
                                    // then refills ShutDown.messages and the static settings. A
                                    // changed permission node or default_timer therefore applies
                                    // from the next command on.
                                    FileManager.load();
                                } else {
                                    if (args[0].equalsIgnoreCase("version") || args[0].equalsIgnoreCase("ver") || args[0].equalsIgnoreCase("v")) {
                                        // Per-player cooldown: a UUID stays in the list until the
                                        // task below removes it 40 ticks later (2 seconds at 20
                                        // ticks per second).
                                        if (versionCooldown.contains(player.getUniqueId())) {
                                            player.sendMessage(ShutDown.messages.getOrDefault("prefix", "none") + ShutDown.messages.getOrDefault("version-cooldown", "none"));
                                            return true;
                                        }
                                        // Update.updateCheck runs synchronously while the reply is
                                        // built; its result replaces %check%.
                                        player.sendMessage(ShutDown.messages.getOrDefault("prefix", "none") + ShutDown.messages.getOrDefault("version", "none").replace("%check%", Update.updateCheck(ShutDown.getPlugin(), null, res -> Bukkit.getConsoleSender().sendMessage(res))).replace("%ver%", ShutDown.getPlugin().getDescription().getVersion()));
                                        // The UUID is added only after the reply is sent, so an
                                        // update check that throws leaves no cooldown behind.
                                        versionCooldown.add(player.getUniqueId());

                                        // The anonymous task captures this player object, so the
                                        // removal still runs if the player has left by then.
                                        new BukkitRunnable() {
                                            @Override
                                            public void run() {
                                                // remove(Object) drops the one matching UUID. The
                                                // list never holds the same UUID twice, because
                                                // contains() is checked before add() in the same
                                                // call.
                                                versionCooldown.remove(player.getUniqueId());
                                            }
                                        }.runTaskLater(ShutDown.getPlugin(), 40L);
                                    } else {
                                        // Only a single numeric argument schedules a delay. Two or
                                        // more arguments do nothing.
                                        if (args.length == 1) {
                                            if (args[0].equalsIgnoreCase("now") || args[0].equalsIgnoreCase("terminate") || args[0].equalsIgnoreCase("reload") || args[0].equalsIgnoreCase("rl") || args[0].equalsIgnoreCase("version") || args[0].equalsIgnoreCase("ver") || args[0].equalsIgnoreCase("v")) {
                                                return false;
                                            }
                                            int time;
                                            // Integer.parseInt accepts a leading sign, so "+30"
                                            // schedules 30 seconds, while "30s" or "1.5" get the
                                            // numberformat reply.
                                            try {
                                                // Zero and negative numbers pass through unchanged.
                                                // Values outside the int range throw and get the
                                                // numberformat reply.
                                                time = Integer.parseInt(args[0]);
                                            } catch (NumberFormatException ex) {
                                                player.sendMessage(ShutDown.messages.getOrDefault("prefix", "none") + ShutDown.messages.getOrDefault("numberformat", "none"));
                                                return true;
                                            }

                                            // With a time of 0, the countdown's first run has no
                                            // initial delay, reaches the zero case, and kicks and
                                            // stops at once. A time of 7 sends no premessage,
                                            // announces 5, 3, 2 and 1, and stops after about seven
                                            // seconds.
                                            ServerShutDownEvent event = new ServerShutDownEvent(time, ShutDownMethods.SCHEDULED);
                                            Bukkit.getPluginManager().callEvent(event);
                                            // The reply echoes the parsed int, not the typed text,
                                            // so "+030" is reported as 30.
                                            player.sendMessage(ShutDown.messages.getOrDefault("prefix", "none") + ShutDown.messages.getOrDefault("stoppingin", "none").replace("%s%", String.valueOf(time)));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }else{
            // Mirrors the player branch step for step, answering with the console-prefix key
            // instead of prefix.
            DebugLogger.log("command triggered by CONSOLE! IsOp: " + (sender.isOp() ? "yes" : "no") + "; Message: " + label + sb, getClass());

            if (args.length == 0) {
                ServerShutDownEvent event = new ServerShutDownEvent(ShutDown.defaultTimer, ShutDownMethods.SCHEDULED);
                Bukkit.getPluginManager().callEvent(event);
                // The reply goes only to the sender; the countdown's own broadcasts begin when the
                // scheduled task runs.
                sender.sendMessage(ShutDown.messages.getOrDefault("console-prefix", "none") + ShutDown.messages.getOrDefault("stoppingin", "none").replace("%s%", String.valueOf(ShutDown.defaultTimer)));
            } else {
                if (args[0].equalsIgnoreCase("now")) {
                    ServerShutDownEvent event = new ServerShutDownEvent(0, ShutDownMethods.NOW);
                    Bukkit.getPluginManager().callEvent(event);
                    sender.sendMessage(ShutDown.messages.getOrDefault("console-prefix", "none") + ShutDown.messages.getOrDefault("stoppingnow", "none"));
                } else {
                    if (args[0].equalsIgnoreCase("help") || args[0].equalsIgnoreCase("h") || args[0].equalsIgnoreCase("info")) {
                        sender.sendMessage(ShutDown.messages.getOrDefault("console-prefix", "none") + help());
                    } else {
                        if (args[0].equalsIgnoreCase("terminate")) {
                            sender.sendMessage(ShutDown.messages.getOrDefault("console-prefix", "none") + ShutDown.messages.getOrDefault("terminating", "none"));
                            // Same order as the player branch: the terminating reply goes out
                            // before the task is cancelled.
                            ShutDown.terminateTask();
                        } else {
                            if (args[0].equalsIgnoreCase("reload") || args[0].equalsIgnoreCase("rl")) {
                                sender.sendMessage(ShutDown.messages.getOrDefault("console-prefix", "none") + ShutDown.messages.getOrDefault("configreloaded", "none"));
                                new PluginInformation(ShutDown.getPlugin());
                                // As for players, the configreloaded text comes from the messages
                                // loaded before this reload.
                                FileManager.load();
                            } else {
                                if (args[0].equalsIgnoreCase("version") || args[0].equalsIgnoreCase("ver") || args[0].equalsIgnoreCase("v")) {
                                    // One shared cooldown slot, so two non-player senders within 2
                                    // seconds block each other.
                                    if (versionCooldown.contains(consoleUUID)) {
                                        // The cooldown key here is consoleUUID, a random UUID made
                                        // for this executor, not the UUID of any player.
                                        sender.sendMessage(ShutDown.messages.getOrDefault("console-prefix", "none") + ShutDown.messages.getOrDefault("version-cooldown", "none"));
                                        return true;
                                    }
                                    // The callback passed to Update.updateCheck sends whatever it
                                    // receives to the console sender, whichever sender ran the
                                    // command.
                                    sender.sendMessage(ShutDown.messages.getOrDefault("console-prefix", "none") + ShutDown.messages.getOrDefault("version", "none").replace("%check%", Update.updateCheck(ShutDown.getPlugin(), null, res -> Bukkit.getConsoleSender().sendMessage(res))).replace("%ver%", ShutDown.getPlugin().getDescription().getVersion()));
                                    versionCooldown.add(consoleUUID);

                                    new BukkitRunnable() {
                                        @Override
                                        public void run() {
                                            // Runs 40 ticks later on the main thread and frees the
                                            // shared console slot.
                                            versionCooldown.remove(consoleUUID);
                                        }
                                    }.runTaskLater(ShutDown.getPlugin(), 40L);
                                } else {
                                    // Extra arguments after a number fall through to the final
                                    // return true with no reply, for the console as for players.
                                    if (args.length == 1) {
                                        if (args[0].equalsIgnoreCase("now") || args[0].equalsIgnoreCase("terminate") || args[0].equalsIgnoreCase("reload") || args[0].equalsIgnoreCase("rl") || args[0].equalsIgnoreCase("version") || args[0].equalsIgnoreCase("ver") || args[0].equalsIgnoreCase("v")) {
                                            return false;
                                        }
                                        int time;
                                        try {
                                            // Same rules as for players: a leading sign is
                                            // allowed, and non-digit text or a value outside the
                                            // int range gets the numberformat reply.
                                            time = Integer.parseInt(args[0]);
                                        } catch (NumberFormatException ex) {
                                            sender.sendMessage(ShutDown.messages.getOrDefault("console-prefix", "none") + ShutDown.messages.getOrDefault("numberformat", "none"));
                                            return true;
                                        }

                                        // The typed number is passed straight through as seconds;
                                        // the event constructor checks only whether a countdown is
                                        // already queued.
                                        ServerShutDownEvent event = new ServerShutDownEvent(time, ShutDownMethods.SCHEDULED);
                                        Bukkit.getPluginManager().callEvent(event);
                                        sender.sendMessage(ShutDown.messages.getOrDefault("console-prefix", "none") + ShutDown.messages.getOrDefault("stoppingin", "none").replace("%s%", String.valueOf(time)));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The command was handled, so Bukkit sends no usage text.
        return true;
    }

    /**
     * Fixed text; the delays it names are not read from defaultTimer.
     */
    private String help(){
        // Returned as one string and sent as one message with embedded newlines. None of the
        // aliases or delays listed here are read from the command code or the config.
        return "--- Help for ShutDown ---\n" +
                "\n" +
                "/shutdown - stops the Server with an delay of ten seconds\n"+
                "/shutdown now - stops the Server instantly\n" +
                "/shutdown <amount> - stops the Server with an delay of the given amount in seconds\n" +
                "/shutdown help|h|info - shows this \n" +
                "/shutdown reload|rl - reloads the config.yml and the messages.yml\n"+
                "/shutdown version|ver|v - shows the version of the plugin and checks for updates\n" +
                "/shutdown terminate - cancels a shutdown";
    }
}
