/*
 * Handles the /shutdown command for players and for every other sender, such as the console, in
 * two parallel branches. Players must pass PermissionsValidator and get replies with the "prefix"
 * text; other senders skip that check and get most replies with "console-prefix". The first
 * argument picks the action. No argument or a number fires a scheduled ServerShutDownEvent with
 * that many seconds, "now" fires one with zero delay, and the other keywords show help, cancel
 * Shutdown's pending task, reload both yml files or report the version. Every configurable reply
 * text is read from the static Shutdown.messages map.
 */
package de.dorsalix.shutdown.bungee;

import de.dorsalix.shutdown.bungee.api.ServerShutDownEvent;
import de.dorsalix.shutdown.bungee.utils.PermissionsValidator;
import de.dorsalix.shutdown.bungee.utils.ShutDownMethods;
import de.dorsalix.shutdown.bungee.utils.Update;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ShutDownCMD extends Command {

    /**
     * Senders whose version check is on cooldown. Players are keyed by their UUID, the console by
     * consoleUUID. Synchronized, since the scheduler's threads remove the entries.
     */
    private final List<UUID> versionCooldown = Collections.synchronizedList(new ArrayList<>());
    /**
     * The console has no UUID, so one made at random for each command object keys the version
     * cooldown of every non-player sender.
     */
    private final UUID consoleUUID = UUID.randomUUID();

    public ShutDownCMD(String command) {
        super(command);
    }

    /**
     * Keywords are matched case-insensitively and tested before the numeric case, so "now" never
     * reaches parseInt. A first argument that is no keyword and comes with further arguments
     * matches no branch and does nothing: "/shutdown 30 x" fails the length-one test and falls
     * through.
     */
    public void execute(CommandSender commandSender, String[] arguments) {
        if (commandSender instanceof ProxiedPlayer) {
            ProxiedPlayer proxiedPlayer = (ProxiedPlayer) commandSender;
            // A player who fails PermissionsValidator.validate gets no action and no reply from
            // this method.
            if (PermissionsValidator.validate(proxiedPlayer)) {
                if (arguments.length == 0) {
                    // Uses Shutdown.defaultTimer as loaded by conf(), which is 10 seconds in a
                    // freshly created config.yml. The event carries only the delay and the method,
                    // and the reply below just reports the delay.
                    Shutdown.GET().getProxy().getPluginManager().callEvent(new ServerShutDownEvent(Shutdown.defaultTimer, ShutDownMethods.SCHEDULED));
                    // %s% in the stoppingin text is replaced by the delay, so with the default
                    // texts a timer of 10 gives "Server is stopping in 10 seconds".
                    proxiedPlayer.sendMessage(TextComponent.fromLegacyText(Shutdown.messages.getOrDefault("prefix", "none") + Shutdown.messages.getOrDefault("stoppingin", "none").replace("%s%", String.valueOf(Shutdown.defaultTimer))));
                } else if (arguments[0].equalsIgnoreCase("now")) {
                    // A delay of zero together with ShutDownMethods.NOW marks an immediate stop.
                    Shutdown.GET().getProxy().getPluginManager().callEvent(new ServerShutDownEvent(0, ShutDownMethods.NOW));
                    proxiedPlayer.sendMessage(TextComponent.fromLegacyText(Shutdown.messages.getOrDefault("prefix", "none") + Shutdown.messages.getOrDefault("stoppingnow", "none")));
                } else if (arguments[0].equalsIgnoreCase("help") || arguments[0].equalsIgnoreCase("h") || arguments[0].equalsIgnoreCase("info")) {
                    // The help text is built in, not read from messages.yml, so only the prefix in
                    // front of it follows the config.
                    proxiedPlayer.sendMessage(TextComponent.fromLegacyText(Shutdown.messages.getOrDefault("prefix", "none") +
                            "--- Help for ShutDown ---" +
                            "\n\n" +
                            "/shutdown - stops the Server with an delay of ten seconds" +
                            "\n" +
                            "/shutdown now - stops the Server instantly" +
                            "\n" +
                            "/shutdown <amount> - stops the Server with an delay of the given amount in seconds" +
                            "\n" +
                            "/shutdown help|h|info - shows this " +
                            "\n" +
                            "/shutdown reload|rl - reloads the config.yml and the messages.yml" +
                            "\n" +
                            "/shutdown version|ver|v - shows the version of the plugin and checks for updates" +
                            "\n" +
                            "/shutdown terminate - cancels a shutdown"));
                } else if (arguments[0].equalsIgnoreCase("terminate")) {
                    // The reply is sent before the task is cancelled, and terminateTask then also
                    // broadcasts the "canceled" text to all players.
                    proxiedPlayer.sendMessage(TextComponent.fromLegacyText(Shutdown.messages.getOrDefault("prefix", "none") + Shutdown.messages.getOrDefault("terminating", "none")));
                    Shutdown.terminateTask();
                } else if (arguments[0].equalsIgnoreCase("reload") || arguments[0].equalsIgnoreCase("rl")) {
                    // The confirmation goes out before conf() and messages() run, so it uses the
                    // text that was loaded before this reload.
                    proxiedPlayer.sendMessage(TextComponent.fromLegacyText(Shutdown.messages.getOrDefault("prefix", "none") + Shutdown.messages.getOrDefault("configreloaded", "none")));
                    // conf() reloads config.yml into Shutdown's static fields, and messages()
                    // overwrites the map entries. A running TimedShutDown reads the new hours and
                    // minutes on its next check, but a reload neither starts nor stops one, since
                    // it is only created in onEnable.
                    Shutdown.GET().conf();
                    Shutdown.GET().messages();
                } else if (arguments[0].equalsIgnoreCase("version") || arguments[0].equalsIgnoreCase("ver") || arguments[0].equalsIgnoreCase("v")) {
                    // A sender still on cooldown gets only the cooldown notice, and no update
                    // check is made.
                    if (versionCooldown.contains(proxiedPlayer.getUniqueId())) {
                        proxiedPlayer.sendMessage(TextComponent.fromLegacyText(Shutdown.messages.getOrDefault("prefix", "none") + Shutdown.messages.getOrDefault("version-cooldown", "none")));
                        return;
                    }
                    // %check% is filled with the result of Update.updateCheck, called right here
                    // on the command's thread, and %ver% with the version from the plugin
                    // description.
                    proxiedPlayer.sendMessage(TextComponent.fromLegacyText(Shutdown.messages.getOrDefault("prefix", "none") + Shutdown.messages.getOrDefault("version", "none").replace("%check%", Update.updateCheck(Shutdown.GET())).replace("%ver%", Shutdown.GET().getDescription().getVersion())));
                    // The UUID is added only after the reply, so if the update check throws, the
                    // sender gets no cooldown. Since contains is tested first, a sender is
                    // normally listed once.
                    versionCooldown.add(proxiedPlayer.getUniqueId());
                    // One task for each sender, run once, ends that sender's cooldown after 51
                    // seconds.
                    ProxyServer.getInstance().getScheduler().schedule(Shutdown.GET(), () -> {
                        versionCooldown.remove(proxiedPlayer.getUniqueId());
                    }, 51, TimeUnit.SECONDS);
                } else if (arguments.length == 1) {
                    int time;
                    try {
                        // Integer.parseInt accepts a leading sign and throws on letters, decimals
                        // or values beyond the int range. For example, "30" gives 30, while "1.5"
                        // or "abc" lands in the catch.
                        time = Integer.parseInt(arguments[0]);
                    } catch (NumberFormatException exception) {
                        // The "numberformat" entry holds the chat.numbererror text from
                        // messages.yml.
                        proxiedPlayer.sendMessage(TextComponent.fromLegacyText(Shutdown.messages.getOrDefault("prefix", "none") + Shutdown.messages.getOrDefault("numberformat", "none")));
                        return;
                    }
                    // The parsed seconds go into the event as parsed, and the reply echoes the
                    // same number.
                    Shutdown.GET().getProxy().getPluginManager().callEvent(new ServerShutDownEvent(time, ShutDownMethods.SCHEDULED));
                    proxiedPlayer.sendMessage(TextComponent.fromLegacyText(Shutdown.messages.getOrDefault("prefix", "none") + Shutdown.messages.getOrDefault("stoppingin", "none").replace("%s%", String.valueOf(time))));
                }
            }
        } else {
            // Any non-player sender lands here, not only the console, and no permission is
            // checked.
            if (arguments.length == 0) {
                Shutdown.GET().getProxy().getPluginManager().callEvent(new ServerShutDownEvent(Shutdown.defaultTimer, ShutDownMethods.SCHEDULED));
                commandSender.sendMessage(TextComponent.fromLegacyText(Shutdown.messages.getOrDefault("console-prefix", "none") + Shutdown.messages.getOrDefault("stoppingin", "none").replace("%s%", String.valueOf(Shutdown.defaultTimer))));
            } else if (arguments[0].equalsIgnoreCase("now")) {
                Shutdown.GET().getProxy().getPluginManager().callEvent(new ServerShutDownEvent(0, ShutDownMethods.NOW));
                commandSender.sendMessage(TextComponent.fromLegacyText(Shutdown.messages.getOrDefault("console-prefix", "none") + Shutdown.messages.getOrDefault("stoppingnow", "none")));
            } else if (arguments[0].equalsIgnoreCase("help") || arguments[0].equalsIgnoreCase("h") || arguments[0].equalsIgnoreCase("info")) {
                commandSender.sendMessage(TextComponent.fromLegacyText(Shutdown.messages.getOrDefault("console-prefix", "none") +
                        "--- Help for ShutDown ---" +
                        "\n\n" +
                        "/shutdown - stops the Server with an delay of ten seconds" +
                        "\n" +
                        "/shutdown now - stops the Server instantly" +
                        "\n" +
                        "/shutdown <amount> - stops the Server with an delay of the given amount in seconds" +
                        "\n" +
                        "/shutdown help|h|info - shows this " +
                        "\n" +
                        "/shutdown reload|rl - reloads the config.yml and the messages.yml" +
                        "\n" +
                        "/shutdown version|ver|v - shows the version of the plugin and checks for updates" +
                        "\n" +
                        "/shutdown terminate - cancels a shutdown"));
            } else if (arguments[0].equalsIgnoreCase("terminate")) {
                commandSender.sendMessage(TextComponent.fromLegacyText(Shutdown.messages.getOrDefault("console-prefix", "none") + Shutdown.messages.getOrDefault("terminating", "none")));
                Shutdown.terminateTask();
            } else if (arguments[0].equalsIgnoreCase("reload") || arguments[0].equalsIgnoreCase("rl")) {
                commandSender.sendMessage(TextComponent.fromLegacyText(Shutdown.messages.getOrDefault("console-prefix", "none") + Shutdown.messages.getOrDefault("configreloaded", "none")));
                Shutdown.GET().conf();
                Shutdown.GET().messages();
            } else if (arguments[0].equalsIgnoreCase("version") || arguments[0].equalsIgnoreCase("ver") || arguments[0].equalsIgnoreCase("v")) {
                // All non-player senders share consoleUUID, so once one of them checks the
                // version, every other one waits out the same 51 seconds.
                if (versionCooldown.contains(consoleUUID)) {
                    commandSender.sendMessage(TextComponent.fromLegacyText(Shutdown.messages.getOrDefault("prefix", "none") + Shutdown.messages.getOrDefault("version-cooldown", "none")));
                    return;
                }
                commandSender.sendMessage(TextComponent.fromLegacyText(Shutdown.messages.getOrDefault("console-prefix", "none") + Shutdown.messages.getOrDefault("version", "none").replace("%check%", Update.updateCheck(Shutdown.GET())).replace("%ver%", Shutdown.GET().getDescription().getVersion())));
                versionCooldown.add(consoleUUID);
                // The same 51 seconds as for players, with a task of its own.
                ProxyServer.getInstance().getScheduler().schedule(Shutdown.GET(), () -> {
                    versionCooldown.remove(consoleUUID);
                }, 51, TimeUnit.SECONDS);
            } else if (arguments.length == 1) {
                int time;
                try {
                    time = Integer.parseInt(arguments[0]);
                } catch (NumberFormatException exception) {
                    commandSender.sendMessage(TextComponent.fromLegacyText(Shutdown.messages.getOrDefault("prefix", "none") + Shutdown.messages.getOrDefault("numberformat", "none")));
                    return;
                }
                // Same as the player branch: the parsed seconds become the event's delay, and the
                // reply echoes them.
                Shutdown.GET().getProxy().getPluginManager().callEvent(new ServerShutDownEvent(time, ShutDownMethods.SCHEDULED));
                commandSender.sendMessage(TextComponent.fromLegacyText(Shutdown.messages.getOrDefault("console-prefix", "none") + Shutdown.messages.getOrDefault("stoppingin", "none").replace("%s%", String.valueOf(time))));
            }
        }
    }
}
