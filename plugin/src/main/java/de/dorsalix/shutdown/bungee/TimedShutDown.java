/*
 * Runs the automatic shutdown. A repeating task compares the current clock minute with
 * Shutdown.hours and Shutdown.minutes and, once that time is reached, fires a scheduled
 * ServerShutDownEvent, broadcasts the delay and writes today's date to config.yml.
 * Shutdown.lastautostop lets it skip a day it matches.
 */
package de.dorsalix.shutdown.bungee;

import de.dorsalix.shutdown.bungee.api.ServerShutDownEvent;
import de.dorsalix.shutdown.bungee.utils.DebugLogger;
import de.dorsalix.shutdown.bungee.utils.ShutDownMethods;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.scheduler.BungeeScheduler;

import org.apache.commons.lang.time.DateUtils;

public class TimedShutDown {

    /**
     * Set on the first firing and never reset, so the branch for a time already passed fires at
     * most once per object; the exact-minute test ignores it.
     */
    private boolean hasStarted = false;

    public TimedShutDown() {
        DebugLogger.log("starting auto-shutdown!", Shutdown.class);
        BungeeScheduler scheduler = BungeeCord.getInstance().getScheduler();
        // The check runs 20 ms after construction, then once a minute, so the minute-exact test below fires at
        // most once.
        scheduler.schedule(Shutdown.GET(), new Runnable() {
            @Override
            public void run() {
                Date date = new Date();
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");

                String hours = String.valueOf(Shutdown.hours);
                String minutes = String.valueOf(Shutdown.minutes);

                String time = hours + ":" + minutes;

                try {
                    if (Shutdown.lastautostop == null && Shutdown.lastautostop.equalsIgnoreCase("MM-dd-yyyy")) {
                        return;
                    }
                    // The default "MM-dd-yyyy" text does not parse as a date, so it lands in the
                    // catch below and the time check goes ahead.
                    if (DateUtils.isSameDay(new Date(), dateFormat.parse(Shutdown.lastautostop))) {
                        return;
                    }
                } catch (ParseException exception) {
                    // no valid last shutdown date: go on with the time check
                }

                try {
                    // Formatting to HH:mm and parsing back drops the date, so both sides are times
                    // of day on one base date. At 23:10 with 22:30 set, after() is true, so a
                    // proxy started past the set time still fires once.
                    if (timeFormat.parse(timeFormat.format(date)).equals(timeFormat.parse(time)) ||
                            (timeFormat.parse(timeFormat.format(date)).after(timeFormat.parse(time)) && !hasStarted)) {
                        hasStarted = true;
                        Shutdown.GET().getProxy().getPluginManager().callEvent(new ServerShutDownEvent(Shutdown.defaultTimer, ShutDownMethods.SCHEDULED));
                        BungeeCord.getInstance().broadcast(Shutdown.messages.getOrDefault("console-prefix", "none") + Shutdown.messages.getOrDefault("stoppingin", "none").replace("%s%", String.valueOf(Shutdown.defaultTimer)));
                        // Writes today's date to config.yml. Shutdown.lastautostop only picks it
                        // up when conf() runs again.
                        Shutdown.GET().updateConfig("settings.last_auto_shutdown", dateFormat.format(new Date()));
                    }
                } catch (ParseException exception) {
                    BungeeCord.getInstance().getConsole().sendMessage(TextComponent.fromLegacyText("The specified time to shutdown is not valid!"));
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }, 20, 60000, TimeUnit.MILLISECONDS);
    }
}
