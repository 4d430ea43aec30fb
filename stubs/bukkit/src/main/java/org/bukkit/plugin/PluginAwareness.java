// Stand-in for the Bukkit API (not served by any registry): a flag a plugin's description may declare.
package org.bukkit.plugin;

public interface PluginAwareness {
}
