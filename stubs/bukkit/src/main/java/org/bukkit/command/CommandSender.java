// Stand-in for the Bukkit API (not served by any registry): whoever sends a command.
package org.bukkit.command;

import org.bukkit.permissions.Permission;

public interface CommandSender {

    void sendMessage(String message);

    String getName();

    boolean isOp();

    boolean hasPermission(String name);

    boolean hasPermission(Permission perm);
}
