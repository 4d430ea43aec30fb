package de.dorsalix.shutdown.metrics;

/**
 * Marks which platform a metrics report comes from; the Spigot main class passes SPIGOT.
 */
public enum ServerType {
    SPIGOT, BUNGEECORD
}
