// Stand-in for the Bukkit API (not served by any registry): a loaded plugin.
package org.bukkit.plugin;

public interface Plugin {

    PluginDescriptionFile getDescription();

    void onEnable();

    void onDisable();
}
