/*
 * Runs a Bukkit plugin that lets a player with the server.shutdown permission stop the server with
 * /shutdown, after an optional countdown of 10 to 60 seconds. onEnable fills the static message
 * fields through FileManager, registers this class as executor and listener, and starts the update
 * check. Each countdown is a synchronous repeating task that fires once every 20 ticks. Each run
 * decrements its own counter and either broadcasts a message, kicks every online player, or
 * cancels itself and shuts the server down. The static id field is shared with the running task,
 * which reads it to cancel itself.
 */
package de.dorsalix;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * ShutDown of the SpigotServer
 */
public class ShutDown extends JavaPlugin implements Listener {

	/**
	 * The message fields are filled by FileManager.readConfig with colour codes already
	 * translated; prefix is used on console output and ingprefix in front of chat messages.
	 */
	public static String prefix;
	public static String ingprefix;
	public static ShutDown plugin;
	public static String shutdownmsg;
	public static String noperm;
	public static String kickmsg;

	public static String premessage;

	private String key = "key=YOUR_API_KEY&resource=";

	/**
	 * Holds the scheduler task id from the latest scheduleSyncRepeatingTask call; the task's case
	 * 0 reads it to cancel itself.
	 */
	private int id;

	public static ShutDown getPlugin() {

		return plugin;
	}

	@Override
	public void onDisable() {
	}

	@Override
	public void onEnable() {
		// Set first because onCommand schedules its tasks through getPlugin(), which returns this
		// field.
		plugin = this;

		// READ CONFIG
		FileManager.setStandartConfig();
		// Runs after setStandartConfig so that every key readConfig asks for has already been
		// written to the file.
		FileManager.readConfig();

		// AUTHOR STATUS
		Bukkit.getConsoleSender().sendMessage(prefix + "§c - - - - - - - - - - - - - - - - - - - - - - - ");
		Bukkit.getConsoleSender().sendMessage(prefix + "§a Plugin active!");
		Bukkit.getConsoleSender().sendMessage(prefix + "§7 Author: §2Sample Dev");
		Bukkit.getConsoleSender().sendMessage(prefix + "§c - - - - - - - - - - - - - - - - - - - - - - - ");

		// SHUTDOWN
		getCommand("shutdown").setExecutor(this);
		Bukkit.getPluginManager().registerEvents(this, this);

		// SPIGOT UPDATE CHECKER
		new UpdateChecker(this).checkForUpdate();
	}

	@EventHandler
	public void onJoin(PlayerJoinEvent e) {
		if (e.getPlayer().getUniqueId().toString().equals("00000000-0000-0000-0000-000000000000")) {
			e.getPlayer().sendMessage(prefix + " §aDieser Server nutzt dein Plugin ShutDown! §7Version: §61.0.0");
		}
	}

	/**
	 * Only players are handled; from the console the command does nothing. Every path returns
	 * true, so Bukkit sends no usage text.
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (sender instanceof Player) {
			Player p = (Player) sender;

			if (p.hasPermission("server.shutdown")) {
				// No argument gives the same 10-second countdown as "10". The task starts with no
				// delay and repeats every 20 ticks, which is one second at the normal 20 ticks per
				// second. count 10 broadcasts "…10", counts 9 to 6 are silent, 5, 3 and 2
				// broadcast, 4 is silent, 1 kicks everyone, and 0 cancels the task and stops the
				// server.
				if (args.length == 0) {
					id = Bukkit.getScheduler().scheduleSyncRepeatingTask(getPlugin(), new Runnable() {
						// Each anonymous Runnable has its own counter, so separate countdowns
						// don't share a count.
						int count = 10;

						@Override
						public void run() {
							switch (count) {
							case 10:
								Bukkit.broadcastMessage(ingprefix + shutdownmsg + count);
								break;
							case 5:
								Bukkit.broadcastMessage(ingprefix + shutdownmsg + count);
								break;
							case 3:
								Bukkit.broadcastMessage(ingprefix + shutdownmsg + count);
								break;
							case 2:
								Bukkit.broadcastMessage(ingprefix + shutdownmsg + count);
								break;
							case 1:
								// The try sits around each kick, so a failing kick is printed and
								// the loop goes on to the remaining players.
								for (Player player : Bukkit.getOnlinePlayers()) {
									try {
										player.kickPlayer(kickmsg);
									} catch (Exception exe) {
										exe.printStackTrace();
									}
								}
								break;
							case 0:
								// Cancelling first stops the scheduler from calling the task again
								// while the server shuts down.
								Bukkit.getScheduler().cancelTask(id);
								Bukkit.shutdown();
								break;
							}
							// The decrement comes after the switch, so the first run sees the
							// starting value.
							count--;
						}
					}, 0, 20);
				} else if (args.length == 1) {
					// Only the exact strings 10, 20, 30, 40, 50, 60 and --now are matched; any
					// other single argument, or more than one argument, falls through and nothing
					// happens.
					if (args[0].equalsIgnoreCase("10")) {
						id = Bukkit.getScheduler().scheduleSyncRepeatingTask(getPlugin(), new Runnable() {
							int count = 10;

							@Override
							public void run() {
								switch (count) {
								case 10:
									Bukkit.broadcastMessage(ingprefix + shutdownmsg + count);
									break;
								case 5:
									Bukkit.broadcastMessage(ingprefix + shutdownmsg + count);
									break;
								case 3:
									Bukkit.broadcastMessage(ingprefix + shutdownmsg + count);
									break;
								case 2:
									Bukkit.broadcastMessage(ingprefix + shutdownmsg + count);
									break;
								case 1:
									for (Player player : Bukkit.getOnlinePlayers()) {
										try {
											player.kickPlayer(kickmsg);
										} catch (Exception exe) {
											exe.printStackTrace();
										}
									}
									break;
								case 0:
									Bukkit.getScheduler().cancelTask(id);
									Bukkit.shutdown();
									break;
								}
								count--;
							}
						}, 0, 20);
					} else if (args[0].equalsIgnoreCase("20")) {
						// For 20 the first run broadcasts the premessage. Runs for counts 19 to 11
						// match no case, so the next message comes ten seconds later at count 10,
						// and the end follows the 10-second sequence.
						id = Bukkit.getScheduler().scheduleSyncRepeatingTask(getPlugin(), new Runnable() {
							int count = 20;

							@Override
							public void run() {
								switch (count) {
								case 10:
									Bukkit.broadcastMessage(ingprefix + shutdownmsg + count);
									break;
								case 5:
									Bukkit.broadcastMessage(ingprefix + shutdownmsg + count);
									break;
								case 3:
									Bukkit.broadcastMessage(ingprefix + shutdownmsg + count);
									break;
								case 2:
									Bukkit.broadcastMessage(ingprefix + shutdownmsg + count);
									break;
								case 1:
									for (Player player : Bukkit.getOnlinePlayers()) {
										try {
											player.kickPlayer(kickmsg);
										} catch (Exception exe) {
											exe.printStackTrace();
										}
									}
									break;
								case 0:
									Bukkit.getScheduler().cancelTask(id);
									Bukkit.shutdown();
									break;
								case 20:
									// The literal placeholder %s% in the configured text is
									// swapped for the fixed number of seconds, so a template of
									// "stopping in %s% seconds" becomes "stopping in 20 seconds".
									Bukkit.broadcastMessage(ingprefix + premessage.replace("%s%", "20"));

									break;
								}
								count--;
							}
						}, 0, 20);
					} else if (args[0].equalsIgnoreCase("30")) {
						// 30, 40, 50 and 60 follow the same pattern as 20; only the starting count
						// and the number put into the premessage differ.
						id = Bukkit.getScheduler().scheduleSyncRepeatingTask(getPlugin(), new Runnable() {
							int count = 30;

							@Override
							public void run() {
								switch (count) {
								case 10:
									Bukkit.broadcastMessage(ingprefix + shutdownmsg + count);
									break;
								case 5:
									Bukkit.broadcastMessage(ingprefix + shutdownmsg + count);
									break;
								case 3:
									Bukkit.broadcastMessage(ingprefix + shutdownmsg + count);
									break;
								case 2:
									Bukkit.broadcastMessage(ingprefix + shutdownmsg + count);
									break;
								case 1:
									for (Player player : Bukkit.getOnlinePlayers()) {
										try {
											player.kickPlayer(kickmsg);
										} catch (Exception exe) {
											exe.printStackTrace();
										}
									}
									break;
								case 0:
									Bukkit.getScheduler().cancelTask(id);
									Bukkit.shutdown();
									break;
								case 30:
									Bukkit.broadcastMessage(ingprefix + premessage.replace("%s%", "30"));
									break;

								}
								count--;
							}
						}, 0, 20);
					} else if (args[0].equalsIgnoreCase("40")) {
						id = Bukkit.getScheduler().scheduleSyncRepeatingTask(getPlugin(), new Runnable() {
							int count = 40;

							@Override
							public void run() {
								switch (count) {
								case 10:
									Bukkit.broadcastMessage(ingprefix + shutdownmsg + count);
									break;
								case 5:
									Bukkit.broadcastMessage(ingprefix + shutdownmsg + count);
									break;
								case 3:
									Bukkit.broadcastMessage(ingprefix + shutdownmsg + count);
									break;
								case 2:
									Bukkit.broadcastMessage(ingprefix + shutdownmsg + count);
									break;
								case 1:
									for (Player player : Bukkit.getOnlinePlayers()) {
										try {
											player.kickPlayer(kickmsg);
										} catch (Exception exe) {
											exe.printStackTrace();
										}
									}
									break;
								case 0:
									Bukkit.getScheduler().cancelTask(id);
									Bukkit.shutdown();
									break;
								case 40:
									Bukkit.broadcastMessage(ingprefix + premessage.replace("%s%", "40"));
									break;

								}
								count--;
							}
						}, 0, 20);
					} else if (args[0].equalsIgnoreCase("50")) {
						id = Bukkit.getScheduler().scheduleSyncRepeatingTask(getPlugin(), new Runnable() {
							int count = 50;

							@Override
							public void run() {
								switch (count) {
								case 10:
									Bukkit.broadcastMessage(ingprefix + shutdownmsg + count);
									break;
								case 5:
									Bukkit.broadcastMessage(ingprefix + shutdownmsg + count);
									break;
								case 3:
									Bukkit.broadcastMessage(ingprefix + shutdownmsg + count);
									break;
								case 2:
									Bukkit.broadcastMessage(ingprefix + shutdownmsg + count);
									break;
								case 1:
									for (Player player : Bukkit.getOnlinePlayers()) {
										try {
											player.kickPlayer(kickmsg);
										} catch (Exception exe) {
											exe.printStackTrace();
										}
									}
									break;
								case 0:
									Bukkit.getScheduler().cancelTask(id);
									Bukkit.shutdown();
									break;
								case 50:
									Bukkit.broadcastMessage(ingprefix + premessage.replace("%s%", "50"));
									break;

								}
								count--;
							}
						}, 0, 20);
					} else if (args[0].equalsIgnoreCase("60")) {
						id = Bukkit.getScheduler().scheduleSyncRepeatingTask(getPlugin(), new Runnable() {
							int count = 60;

							@Override
							public void run() {
								switch (count) {
								case 10:
									Bukkit.broadcastMessage(ingprefix + shutdownmsg + count);
									break;
								case 5:
									Bukkit.broadcastMessage(ingprefix + shutdownmsg + count);
									break;
								case 3:
									Bukkit.broadcastMessage(ingprefix + shutdownmsg + count);
									break;
								case 2:
									Bukkit.broadcastMessage(ingprefix + shutdownmsg + count);
									break;
								case 1:
									for (Player player : Bukkit.getOnlinePlayers()) {
										try {
											player.kickPlayer(kickmsg);
										} catch (Exception exe) {
											exe.printStackTrace();
										}
									}
									break;
								case 0:
									Bukkit.getScheduler().cancelTask(id);
									Bukkit.shutdown();
									break;
								case 60:
									Bukkit.broadcastMessage(ingprefix + premessage.replace("%s%", "60"));
									break;

								}
								count--;
							}
						}, 0, 20);

					} else if (args[0].equalsIgnoreCase("--now")) {
						// --now skips the scheduler: every player is kicked and the shutdown
						// starts within this command call.
						for (Player player : Bukkit.getOnlinePlayers()) {
							try {
								player.kickPlayer(kickmsg);
							} catch (Exception exe) {
								exe.printStackTrace();
							}
						}
						Bukkit.shutdown();
					}
				}
			} else {
				// Sent to the player only; no countdown is scheduled.
				p.sendMessage(ingprefix + noperm);
			}

		}
		// true is returned for every outcome, including unmatched arguments and senders that are
		// not players.
		return true;
	}


}
