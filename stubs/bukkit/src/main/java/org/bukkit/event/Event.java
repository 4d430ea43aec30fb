// Stand-in for the Bukkit API (not served by any registry): something that happened, handed to listeners.
package org.bukkit.event;

public abstract class Event {

    public abstract HandlerList getHandlers();
}
