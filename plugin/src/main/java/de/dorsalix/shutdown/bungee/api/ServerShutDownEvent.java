/*
 * Starts a proxy shutdown as soon as the event is constructed. NOW stops BungeeCord at once.
 * SCHEDULED starts a task that runs every second: it counts ct down, announces the remaining
 * seconds, and at zero kicks every player and stops the proxy. The static Shutdown.task is shared
 * state: a non-null value makes a new event cancelled so no second countdown starts, and the
 * running task cancels itself through it. The constructor must call setCancelled before
 * initiateServerShutDown, since scheduling reads isCancelled.
 */
package de.dorsalix.shutdown.bungee.api;

import de.dorsalix.shutdown.bungee.Shutdown;
import de.dorsalix.shutdown.bungee.utils.DebugLogger;
import de.dorsalix.shutdown.bungee.utils.ShutDownMethods;

import java.util.concurrent.TimeUnit;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Cancellable;
import net.md_5.bungee.api.plugin.Event;

public class ServerShutDownEvent extends Event implements Cancellable {
    /**
     * Seconds requested at construction, later overwritten by setTimer with the last count
     * announced.
     */
    private int timer;
    /**
     * Seconds left, decremented by the scheduled task after each tick's checks.
     */
    public int ct;
    private boolean isCancelled;

    public ServerShutDownEvent(int timer, ShutDownMethods method) {
        // A countdown that still runs makes this one cancelled, so it starts no second task.
        if(Shutdown.task != null) {
            setCancelled(true);
        }
        this.timer = timer;
        initiateServerShutDown(timer, method);
    }

    public boolean isCancelled(){
        return isCancelled;
    }
    public void setCancelled(boolean b) {
        isCancelled = b;
    }
    public int getTimer(){
        return timer;
    }
    public void setTimer(int t){
        this.timer = t;
    }
    private void initiateServerShutDown(final int timer, ShutDownMethods method) {
        DebugLogger.log("schedule triggered->method: " + method + "; timer: " + timer + "sec", ServerShutDownEvent.class);
        if (method.equals(ShutDownMethods.NOW)) {
            BungeeCord.getInstance().stop(Shutdown.messages.getOrDefault("kickmessage", "none"));
        } else if (method.equals(ShutDownMethods.SCHEDULED) && !isCancelled) {
            ct = timer;

            // schedule thread
            Shutdown.task = ProxyServer.getInstance().getScheduler().schedule(Shutdown.GET(), () -> {
                // True on the first tick only, while ct still equals timer: timer 30 sends the
                // premessage with 30 once, while timer 8 sends none and its first broadcast comes
                // at 5.
                if (ct > 10 && ct == timer){
                    BungeeCord.getInstance().broadcast(Shutdown.messages.getOrDefault("prefix", "none") + Shutdown.messages.getOrDefault("premessage", "none").replace("%s%", String.valueOf(timer)));
                }
                // Run for timer 12: ticks at 1 s to 13 s see ct 12 (premessage), 11, 10
                // (broadcast), then 5, 3, 2 and 1 broadcast, and 0 stops the proxy about 13
                // seconds after scheduling.
                switch (ct) {
                    case 0:
                        for (ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
                            DebugLogger.log("trying to kick: " + player.getName(), ServerShutDownEvent.class);
                            try {
                                // kick every player before stopping the proxy
                                player.disconnect(Shutdown.messages.getOrDefault("kickmessage", "none"));
                            } catch (Exception exe) {
                                // An exception from one disconnect is printed and the loop goes
                                // on, so later players are still kicked and the proxy still stops.
                                exe.printStackTrace();
                            }
                        }
                        // Cancels the repeating task through the shared handle before stopping, so
                        // no further tick runs with ct below zero.
                        BungeeCord.getInstance().getScheduler().cancel(Shutdown.task);
                        BungeeCord.getInstance().stop(Shutdown.messages.getOrDefault("kickmessage", "none"));
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 10:
                        BungeeCord.getInstance().broadcast(Shutdown.messages.getOrDefault("prefix", "none") + Shutdown.messages.getOrDefault("broadcast", "none").replace("%s%", String.valueOf(ct)));
                        // Keeps getTimer in step with the last count announced, e.g. 5 after the
                        // five-second warning.
                        this.setTimer(ct);
                        break;
                    default:
                        break;
                }
                // Decremented after the switch, so each announced value equals the ticks left
                // until the zero tick.
                ct--;
            }, 1, 1, TimeUnit.SECONDS);
        }
    }
}
