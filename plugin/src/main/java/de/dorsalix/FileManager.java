/*
 * Writes default messages into the plugin's YAML config file and then loads them into the static
 * message fields of ShutDown. Both methods re-read the file from disk, so setStandartConfig should
 * run before readConfig: the saved defaults are then present when the strings are read. Each value
 * has its '&' colour codes turned into chat colour codes.
 */
package de.dorsalix;

import java.io.File;
import java.io.IOException;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class FileManager {

	/**
	 * The path is relative to the server's working directory, so the file is
	 * plugins/ShutDown/config.yml under wherever the server was started.
	 */
	public static File getConfigFile() {
		return new File("plugins/ShutDown", "config.yml");
	}

	public static FileConfiguration getConfigFileConfiguration() {
		return YamlConfiguration.loadConfiguration(FileManager.getConfigFile());
	}

	/**
	 * With copyDefaults on, saving writes each default only where the key is missing from the
	 * loaded file, so values an admin has edited are kept and missing keys are filled in.
	 */
	public static void setStandartConfig() {
		FileConfiguration cfg = getConfigFileConfiguration();

		cfg.options().copyDefaults(true);

		cfg.addDefault("chat.prefix", "&7[&bServer&7] ");
		cfg.addDefault("console.prefix", "&7[&cShutDown&7] ");
		cfg.addDefault("chat.broadcastmsg", "&bServer ShoutDown in: &c");
		cfg.addDefault("command.noperm", "&cYou have no permission to perform this Command!");
		cfg.addDefault("premessage", "&bThe Server is stopping in&c %s% &bseconds!");
		cfg.addDefault("msg.kickmsg", "&bYOURSERVER.COM \n &cYOU GOT KICKED FROM THE SERVER! \n &bREASON: &cSERVER STOP!");

		try {
			cfg.save(FileManager.getConfigFile());
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static void readConfig() {
		FileConfiguration cfg = getConfigFileConfiguration();

		ShutDown.ingprefix = ChatColor.translateAlternateColorCodes('&', cfg.getString("chat.prefix"));
		ShutDown.prefix = ChatColor.translateAlternateColorCodes('&', cfg.getString("console.prefix"));
		ShutDown.shutdownmsg = ChatColor.translateAlternateColorCodes('&', cfg.getString("chat.broadcastmsg"));
		ShutDown.noperm = ChatColor.translateAlternateColorCodes('&', cfg.getString("command.noperm"));	
		ShutDown.premessage = ChatColor.translateAlternateColorCodes('&', cfg.getString("premessage"));
		ShutDown.kickmsg = ChatColor.translateAlternateColorCodes('&', cfg.getString("msg.kickmsg"));	


	}

}
