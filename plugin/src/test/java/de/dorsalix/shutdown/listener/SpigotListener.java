package de.dorsalix.shutdown.listener;

import de.dorsalix.shutdown.spigot.api.ServerShutDownEvent;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** A second Spigot plugin for the tests: it is told of each shutdown, and cancels it. */
public class SpigotListener extends JavaPlugin implements Listener {

    @Override
    public void onEnable() {
        Bukkit.getPluginManager().registerEvents(this, this);
    }

    @EventHandler
    public void onShutdown(ServerShutDownEvent event) {
        Bukkit.getConsoleSender().sendMessage("Listener told of a shutdown in " + event.getTimer());
        event.setCancelled(true);
    }
}
