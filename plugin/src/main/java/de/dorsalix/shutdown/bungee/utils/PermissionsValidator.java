/*
 * Checks the player against Shutdown.permission, sends the prefixed noperm message on failure, and
 * returns the result so callers can stop early.
 */
package de.dorsalix.shutdown.bungee.utils;

import de.dorsalix.shutdown.bungee.Shutdown;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class PermissionsValidator {
    public static boolean validate(ProxiedPlayer player) {
        boolean has = player.hasPermission(Shutdown.permission);
        if (!has) player.sendMessage(TextComponent.fromLegacyText(Shutdown.messages.getOrDefault("prefix", "none") + Shutdown.messages.getOrDefault("noperm", "none")));
        return has;
    }
}
