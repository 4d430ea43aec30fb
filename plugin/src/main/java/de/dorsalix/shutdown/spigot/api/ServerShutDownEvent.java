package de.dorsalix.shutdown.spigot.api;

import de.dorsalix.shutdown.spigot.ShutDown;
import de.dorsalix.shutdown.spigot.utils.DebugLogger;
import de.dorsalix.shutdown.spigot.utils.ShutDownMethods;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Bukkit event whose constructor itself carries out the shutdown, so creating an instance kicks
 * players or starts the countdown at once. Cancelling only matters for a SCHEDULED countdown,
 * which checks the flag on every run.
 */
public class ServerShutDownEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS_LIST = new HandlerList();
    private int timer;
    private boolean isCancelled;

    /**
     * timer is in seconds; for NOW it is only logged.
     */
    public ServerShutDownEvent(int timer, ShutDownMethods method) {
        this.timer = timer;
        this.isCancelled = false;
        // A countdown that is still queued makes this one cancelled, so it starts no second task.
        if (Bukkit.getScheduler().isQueued(ShutDown.id)) {
            setCancelled(true);
        }
        initiateServerShutDown(timer, method);
    }

    /**
     * Gets the HandlerList for this custom event. Used by CraftBukkit.
     *
     * @return HandlerList returns the list of handlers for this custom event
     */
    public static HandlerList getHandlerList() {
        return HANDLERS_LIST;
    }

    /**
     * Checks if the ServerShutDownEvent was canceled or not.
     *
     * @return isCancelled returns the boolean
     */
    public boolean isCancelled() {
        return isCancelled;
    }

    /**
     * Sets if the ServerShutDownEvent should be canceled or not.
     *
     * @param cancelled determines if the ServerShutDownEvent should be canceled or not
     */
    public void setCancelled(boolean cancelled) {
        this.isCancelled = cancelled;
    }

    /**
     * Gets the HandlerList for this custom event. Used by event registeration.
     *
     * @return HandlerList returns the list of handlers for this custom event
     */
    @Override
    public HandlerList getHandlers() {
        return HANDLERS_LIST;
    }

    /**
     * Gets the current {@link ServerShutDownEvent#timer} of this ServerShutDownEvent
     *
     * @return the current value of {@link ServerShutDownEvent#timer}
     */
    public int getTimer() {
        return timer;
    }

    /**
     * Set a different timer for this ServerShutDownEvent
     *
     * @param timer the value to replace the current {@link ServerShutDownEvent#timer} with.
     */
    public void setTimer(int timer) {
        this.timer = timer;
    }

    /**
     * This Method will handle the main operational things.<br/>
     *
     * @param timer  the initial timer of the schedule used.
     * @param method one of the {@link ShutDownMethods}s used to define the method used wheater the event is triggered with or without a delay.
     */
    private void initiateServerShutDown(final int timer, final ShutDownMethods method) {
        DebugLogger.log("schedule triggered->method: " + method + "; timer: " + timer + "sec", this.getClass());
        // NOW path: kick everyone, save and stop the server, all on the calling thread with no
        // chance to cancel.
        if (method.equals(ShutDownMethods.NOW)) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                DebugLogger.log("trying to kick: " + player.getName(), this.getClass());
                // Each kick is wrapped on its own, so one failing player does not stop the other
                // kicks or the shutdown.
                try {
                    player.kickPlayer(ShutDown.messages.getOrDefault("kickmessage", "none"));
                } catch (Exception exe) {
                    exe.printStackTrace();
                }
            }
            DebugLogger.log("executing save-all", this.getClass());
            Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), "save-all");
            DebugLogger.log("terminating!", this.getClass());
            Bukkit.shutdown();
        } else if (method.equals(ShutDownMethods.SCHEDULED) && !isCancelled) {
            // Runs on the main thread with no initial delay, then every 20 ticks, which is one
            // second at the normal tick rate. The task id goes into the shared ShutDown.id so the
            // task can cancel itself; a later event overwrites that id only once this task is gone.
            ShutDown.id = Bukkit.getScheduler().scheduleSyncRepeatingTask(ShutDown.getPlugin(),
                    new Runnable() {

                        // count starts at timer and drops by one per run, so a timer of 30 kicks
                        // and stops about 30 seconds after scheduling.
                        int count = timer;

                        @Override
                        public void run() {
                            if (!isCancelled) {
                                // Sent once, on the first run, and only for timers above 10; a
                                // timer of exactly 10 is announced by the countdown broadcast
                                // instead.
                                if (count == timer && (timer != 10 && timer >= 10)) {
                                    Bukkit.broadcastMessage(ShutDown.messages.getOrDefault("prefix", "none") + ShutDown.messages.getOrDefault("premessage", "none").replace("%s%", String.valueOf(timer)));
                                }
                                // Only these seconds are announced; a timer of 30 broadcasts with
                                // 10, 5, 3, 2 and 1 seconds left.
                                switch (count) {
                                    case 10:
                                    case 5:
                                    case 3:
                                    case 2:
                                    case 1:
                                        Bukkit.broadcastMessage(ShutDown.messages.getOrDefault("prefix", "none") + ShutDown.messages.getOrDefault("broadcast", "none").replace("%s%", String.valueOf(count)));
                                        // Keeps getTimer() at the last announced second while the
                                        // countdown runs.
                                        setTimer(count);
                                        break;
                                    case 0:
                                        try {
                                            for (Player player : Bukkit.getOnlinePlayers()) {
                                                DebugLogger.log("trying to kick: " + player.getName(), this.getClass());
                                                try {
                                                    player.kickPlayer(ShutDown.messages.getOrDefault("kickmessage", "none"));
                                                } catch (Exception exe) {
                                                    exe.printStackTrace();
                                                }
                                            }
                                        } catch (Exception e) {
                                        } finally {
                                            // In finally so the repeating task is stopped and the
                                            // server shut down even if kicking throws.
                                            setTimer(count);
                                            Bukkit.getScheduler().cancelTask(ShutDown.id);
                                            DebugLogger.log("task stopped! terminating!", this.getClass());
                                            Bukkit.shutdown();
                                        }
                                        break;
                                }
                                count--;
                            } else {
                                // A cancelled countdown stops its own task on the next run, with
                                // no kick or shutdown.
                                Bukkit.getScheduler().cancelTask(ShutDown.id);
                            }
                        }
                    },
                    0, 20);
        }
    }
}
