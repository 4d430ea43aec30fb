/*
 * Triggers one scheduled shutdown per day. The constructor registers a synchronous task that first
 * runs after 200 ticks and then every ShutDown.defaultTimer ticks. A run does nothing if
 * ShutDown.lastautostop is today's date. Otherwise, once the clock reaches
 * ShutDown.hours:ShutDown.minutes, it fires a ServerShutDownEvent, broadcasts the countdown and
 * saves today's date, which stops the remaining runs that day.
 */
package de.dorsalix.shutdown.spigot;

import de.dorsalix.shutdown.spigot.api.ServerShutDownEvent;
import de.dorsalix.shutdown.spigot.utils.FileManager;
import de.dorsalix.shutdown.spigot.utils.ShutDownMethods;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitScheduler;

public class TimedShutDown {

    /**
     * Keeps this instance from firing again on later runs that also pass the time test.
     */
    private boolean hasStarted = false;

    public TimedShutDown() {
        BukkitScheduler scheduler = Bukkit.getServer().getScheduler();
        scheduler.scheduleSyncRepeatingTask(ShutDown.getPlugin(), new Runnable() {
            @SuppressWarnings("deprecation")
            public void run() {
                Date date = new Date();
                SimpleDateFormat timeformat = new SimpleDateFormat("HH:mm");
                SimpleDateFormat dateformat = new SimpleDateFormat("MM-dd-yyyy");
                String hours = String.valueOf(ShutDown.hours);
                String minutes = String.valueOf(ShutDown.minutes);
                String time = hours + ":" + minutes;
                try {
                    // A lastautostop that does not parse skips this guard, and the time test still
                    // runs.
                    if (DateUtils.isSameDay(new Date(), dateformat.parse(ShutDown.lastautostop))) {
                        return;
                    }
                } catch (ParseException ignore) {
                }
                try {
                    // Both times are parsed from HH:mm alone, so they share one base day and
                    // compare by time of day only: 22:31 against 22:30 passes, and so does 22:30
                    // against 22:30.
                    if (timeformat.parse(timeformat.format(date)).equals(timeformat.parse(time))
                            || timeformat.parse(timeformat.format(date)).after(timeformat.parse(time))) {
                        if (!hasStarted) {
                            hasStarted = true;
                            ServerShutDownEvent event = new ServerShutDownEvent(ShutDown.defaultTimer, ShutDownMethods.SCHEDULED);
                            Bukkit.getPluginManager().callEvent(event);
                            Bukkit.broadcastMessage(ShutDown.messages.getOrDefault("console-prefix", "none") + ShutDown.messages.getOrDefault("stoppingin", "none").replace("%s%", String.valueOf(ShutDown.defaultTimer)));
                            // Writes today's date under settings.last_auto_shutdown in the same
                            // MM-dd-yyyy form that the same-day guard parses.
                            FileManager.updateLastShutdown("settings.last_auto_shutdown", dateformat.format(new Date()));
                        }
                    }
                } catch (ParseException ex) {
                    Bukkit.getConsoleSender().sendMessage("The specified time to shutdown is not valid!");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 200, ShutDown.defaultTimer);
    }
}
