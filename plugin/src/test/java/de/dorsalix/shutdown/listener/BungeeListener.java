/*
 * Registers itself for events when enabled, and for each ServerShutDownEvent writes the event's
 * timer to the proxy console, where the tests can wait for that line. It leaves the event
 * uncancelled.
 */
package de.dorsalix.shutdown.listener;

import de.dorsalix.shutdown.bungee.api.ServerShutDownEvent;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

/** A second BungeeCord plugin for the tests: it is told of each shutdown. */
public class BungeeListener extends Plugin implements Listener {

    @Override
    public void onEnable() {
        getProxy().getPluginManager().registerListener(this, this);
    }

    @EventHandler
    public void onShutdown(ServerShutDownEvent event) {
        getProxy().getConsole().sendMessage(new TextComponent("Listener told of a shutdown in " + event.getTimer()));
    }
}
