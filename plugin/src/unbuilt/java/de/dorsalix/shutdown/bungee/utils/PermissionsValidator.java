package de.dorsalix.shutdown.bungee.utils;

import de.dorsalix.shutdown.bungee.Shutdown;
import de.dorsalix.shutdown.shared.DebugLogger;
import de.dorsalix.shutdown.spigot.utils.PermissionValidator;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
*
* {@link PermissionsValidator} is checking if the user has the required permissions to run the command
* defined in the config file.
*/

public class PermissionsValidator { //validates permission

	/**
	 * Returns whether the player holds Shutdown.permission. When the check fails, it also sends
	 * the prefixed "noperm" message, so callers need not tell the player again.
	 */
	public static boolean validate(ProxiedPlayer player) {
		final boolean has = player.hasPermission(Shutdown.permission);
		DebugLogger.log("validating " + player.getName() + " with result " + (has ? "permission_granted": "permission_not_granted"), PermissionValidator.class);
		if (!has)
			player.sendMessage(TextComponent.fromLegacyText(Shutdown.messages.getOrDefault("prefix", "none")+Shutdown.messages.getOrDefault("noperm", "none")));
		return has;
	}
}
