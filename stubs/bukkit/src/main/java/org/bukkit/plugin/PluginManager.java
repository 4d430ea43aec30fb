// Stand-in for the Bukkit API (not served by any registry): event registration and dispatch.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {

    /** Registers every @EventHandler method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Hands the event to every handler whose parameter accepts it, by priority. */
    void callEvent(Event event);
}
