/*
 * Enumerates the two server platforms the plugin distinguishes, Spigot and BungeeCord.
 */
package de.dorsalix.shutdown.shared.metrics;

public enum ServerType{
		
		SPIGOT,
		BUNGEECORD;
}
