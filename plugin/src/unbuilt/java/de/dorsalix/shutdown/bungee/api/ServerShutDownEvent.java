/*
 * Bungee event that acts inside its own constructor. The NOW method stops the proxy immediately.
 * The SCHEDULED method starts a task that ticks once per second, counting ct down from the timer.
 * The task broadcasts at the start (for timers over 10) and at 10, 5, 3, 2 and 1. At 0 it kicks
 * every player, cancels itself and stops the proxy. The shared Shutdown.task handle is what stops
 * a second countdown from being started while one is still running.
 */
package de.dorsalix.shutdown.bungee.api;

import de.dorsalix.shutdown.bungee.Shutdown;
import de.dorsalix.shutdown.bungee.utils.ShutDownMethods;
import de.dorsalix.shutdown.shared.DebugLogger;

import java.util.concurrent.TimeUnit;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Cancellable;
import net.md_5.bungee.api.plugin.Event;

public class ServerShutDownEvent extends Event implements Cancellable { //handles shutdown
	// bungee
	public int ct;
	private int timer;
	private boolean isCancelled;

	public ServerShutDownEvent(int timer, ShutDownMethods method) {
		// A countdown that still runs makes this one cancelled, so it starts no second task.
		if (Shutdown.task != null) {
			this.setCancelled(true);
		}
		this.timer = timer;
		initiateServerShutDown(timer, method);
	}
	
	@Override
	public boolean isCancelled() {
		return isCancelled;
	}

	public void setCancelled(boolean b) {
		isCancelled = b;
	}

	public int getTimer() {
		return timer;
	}

	public void setTimer(int timer) {
		this.timer = timer;
	}

	@SuppressWarnings("deprecation")
	private void initiateServerShutDown(int timer, ShutDownMethods method) {
		DebugLogger.log("schedule triggered->method: " + method +"; timer: " + timer +"sec", ServerShutDownEvent.class);
		// NOW does not consult the cancelled flag, so it stops the proxy even while a countdown is
		// running.
		if (method.equals(ShutDownMethods.NOW)) {
			BungeeCord.getInstance().stop(Shutdown.messages.getOrDefault("kickmessage", "none"));
		}else
			if (method.equals(ShutDownMethods.SCHEDULED) && !isCancelled) {
			ct = timer;
			// Storing the handle lets the final tick cancel the task and lets later events detect
			// the running countdown.
			Shutdown.task = ProxyServer.getInstance().getScheduler().schedule(Shutdown.GET(),
					() -> {

						// Only the first tick has ct equal to timer. Example: a 60-second timer
						// announces 60 once, then stays silent until 10.
						if (ct > 10 && ct == timer) {
							BungeeCord.getInstance().broadcast(
									Shutdown.messages.getOrDefault("prefix", "none")
											+ Shutdown.messages.getOrDefault("premessage", "none")
											.replace("%s%", String.valueOf(timer)));
						}
						// Counts not listed, such as 4 or 7, fall through the switch and broadcast
						// nothing.
						switch (ct) {
						case 0:
							// Each disconnect has its own try, so one failing player does not stop
							// the others from being kicked.
							for (ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
								DebugLogger.log("trying to kick: " +player.getName(), ServerShutDownEvent.class);
								try {
									player.disconnect(Shutdown.messages.getOrDefault("kickmessage", "none"));
								} catch (Exception exe) {
									exe.printStackTrace();
								}
							}
							BungeeCord.getInstance().getScheduler().cancel(Shutdown.task);
							BungeeCord.getInstance().stop(Shutdown.messages.getOrDefault("kickmessage", "none"));
							break;
						case 1:
						case 2:
						case 3:
	
						case 5:
						case 10:
							BungeeCord.getInstance().broadcast(
									Shutdown.messages.getOrDefault("prefix", "none")
											+ Shutdown.messages.getOrDefault("broadcast", "none")

											.replace("%s%", String.valueOf(ct)));
							// Records the last announced count so that getTimer reflects the
							// countdown's progress.
							setTimer(ct);
							break;
						}
						// Decrementing after the switch makes the first tick handle the full
						// timer. With a one-second delay, a 10-second timer stops the proxy about
						// 11 seconds after scheduling.
						ct--;
					}, 1, 1, TimeUnit.SECONDS);
		}
	}
}
