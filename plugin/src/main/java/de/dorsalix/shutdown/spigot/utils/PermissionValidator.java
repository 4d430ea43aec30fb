package de.dorsalix.shutdown.spigot.utils;

import de.dorsalix.shutdown.spigot.ShutDown;

import org.bukkit.entity.Player;

public class PermissionValidator {

    /**
     * Validates the permissions needed by a given player
     * If the player <strong>doesn't</strong> have the permission, a message will be send
     *
     * @param player the Player that should be validated
     * @return wheater the player has the permission needed.
     */
    public static boolean validate(Player player) {
        // The permission node comes from settings.permission, so readConfig must have run first.
        boolean has = player.hasPermission(ShutDown.permission);
        DebugLogger.log("validating " + player.getName() + " with result " + (has ? "permission_granted" : "permission_not_granted"), PermissionValidator.class);
        // The denial message is sent here, so callers only need to act on the return value.
        if (!has) {
            player.sendMessage(
                    ShutDown.messages.getOrDefault("prefix", "none") +
                            ShutDown.messages.getOrDefault("noperm", "none")
            );
        }
        return has;
    }
}
