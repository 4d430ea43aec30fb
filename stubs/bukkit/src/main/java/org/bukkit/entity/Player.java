// Stand-in for the Bukkit API (not served by any registry): an online player.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

    UUID getUniqueId();

    InetSocketAddress getAddress();

    void kickPlayer(String message);
}
