/*
 * Chooses an immediate kick and stop (NOW) or a per-second countdown (SCHEDULED).
 */
package de.dorsalix.shutdown.spigot.utils;

public enum ShutDownMethods {

    NOW,
    SCHEDULED;
}
