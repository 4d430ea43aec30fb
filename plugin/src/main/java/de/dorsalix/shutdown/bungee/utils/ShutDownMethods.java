/*
 * Chooses between an immediate proxy stop and the one-second countdown.
 */
package de.dorsalix.shutdown.bungee.utils;

public enum ShutDownMethods {
    NOW,
    SCHEDULED;
}
