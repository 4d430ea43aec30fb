// Stand-in for the Bukkit API (not served by any registry): when a plugin is loaded.
package org.bukkit.plugin;

public enum PluginLoadOrder {
    STARTUP, POSTWORLD
}
