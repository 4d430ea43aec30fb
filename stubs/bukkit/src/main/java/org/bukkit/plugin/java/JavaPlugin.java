// Stand-in for the Bukkit API (not served by any registry): the base class of a plugin's main class.
package org.bukkit.plugin.java;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin, CommandExecutor {

    private PluginDescriptionFile description;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    /** Called by JavaPluginLoader once the main class is built: the description and its commands. */
    final void init(PluginDescriptionFile description) {
        this.description = description;
        for (String name : description.getCommands().keySet()) {
            commands.put(name.toLowerCase(), new PluginCommand(name));
        }
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    /** The command that plugin.yml declares under this name, or null. */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** The commands of this plugin by lower-case name, for the server to dispatch to. */
    public Map<String, PluginCommand> getCommands() {
        return commands;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }
}
