/*
 * Dumps the plugin descriptor's fields, from name and version to commands, dependencies and
 * permissions, as debug lines when an instance is created.
 */
package de.dorsalix.shutdown.spigot.utils;

import java.util.HashMap;

import org.bukkit.plugin.Plugin;

public class PluginInformation {

    public static HashMap<String, String> configMap = new HashMap<>();

    /**
     * Each DebugLogger.log call returns at once unless ShutDown.debug is set, so with debug off
     * this constructor prints and writes nothing. With debug on, every line also goes to
     * debug.log. ShutDown.debug is filled by FileManager.readConfig, so the config must be read
     * before construction for the setting to count.
     */
    public PluginInformation(Plugin plugin){
        DebugLogger.log("Plugin Name: " + plugin.getDescription().getName(), this.getClass());
        DebugLogger.log("Plugin FullName: " + plugin.getDescription().getFullName(), this.getClass());
        DebugLogger.log("Plugin Version: " + plugin.getDescription().getVersion(), this.getClass());
        DebugLogger.log("Plugin Description: " + plugin.getDescription().getDescription(), this.getClass());
        DebugLogger.log("Plugin Main: " + plugin.getDescription().getMain(), this.getClass());
        DebugLogger.log("Plugin Authors: " + plugin.getDescription().getAuthors(), this.getClass());
        DebugLogger.log("Plugin Website: " + plugin.getDescription().getWebsite(), this.getClass());
        DebugLogger.log("Plugin Prefix: " + plugin.getDescription().getPrefix(), this.getClass());
        DebugLogger.log("Plugin Awareness:" + plugin.getDescription().getAwareness(), this.getClass());
        DebugLogger.log("Plugin Commands:" + plugin.getDescription().getCommands(), this.getClass());
        DebugLogger.log("Plugin Dependencies:" + plugin.getDescription().getDepend(), this.getClass());
        DebugLogger.log("Plugin Soft-Dependencies:" + plugin.getDescription().getSoftDepend(), this.getClass());
        DebugLogger.log("Plugin Load:" + plugin.getDescription().getLoad(), this.getClass());
        DebugLogger.log("Plugin Load-Before:" + plugin.getDescription().getLoadBefore(), this.getClass());
        DebugLogger.log("Plugin PermissionDefault:" + plugin.getDescription().getPermissionDefault(), this.getClass());
        DebugLogger.log("Plugin Permissions:" + plugin.getDescription().getPermissions(), this.getClass());
        evaluateConfig();


    }

    private void evaluateConfig() {
    }

}
