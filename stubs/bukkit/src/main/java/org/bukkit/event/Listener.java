// Stand-in for the Bukkit API (not served by any registry): marks a class holding event handlers.
package org.bukkit.event;

public interface Listener {
}
