/*
 * Runs the plugin on the Spigot host without site options, types lines into the host's console and
 * waits for the lines it prints for the console, broadcasts, players, kicks and stops. The tests
 * cover the default config and messages files, the countdown and the now path, the configured
 * permission node, an update site that never answers, the once-a-day auto shutdown, debug.log at
 * start and a second plugin that cancels the event. Each test gets a fresh dir, and a test may
 * start two hosts in it one after the other.
 */
package de.dorsalix.shutdown;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import de.dorsalix.shutdown.listener.SpigotListener;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in on the Spigot stand-in. */
class SpigotIT {

    @TempDir
    Path dir;

    @Test
    void enablesWithDefaultsAndCountsDownKicksAndStops() throws Exception {
        try (Host host = new Host(Host.SPIGOT, dir)) {
            host.await("§a Plugin active!", 5);
            host.await("ShutDown v.", 5);
            String config = Files.readString(dir.resolve("plugins/ShutDown/config.yml"));
            // Both values come from the default config written at the first start; the file's text
            // is shown if the check fails.
            assertTrue(config.contains("default_timer: 10") && config.contains("permission: server.shutdown"), config);
            assertTrue(Files.readString(dir.resolve("plugins/ShutDown/messages.yml")).contains("broadcastmsg: '&bServer ShutDown in: &c%s%'"));
            host.type("join Alice");
            host.type("shutdown 2");
            // With a 2 second timer the broadcasts count 2 and then 1 before the kick and the
            // stop.
            host.await("[console] §7[§cShutDown§7] Server is stopping in 2 seconds", 5);
            host.await("[broadcast] §7[§bServer§7] §bServer ShutDown in: §c2", 5);
            host.await("[broadcast] §7[§bServer§7] §bServer ShutDown in: §c1", 5);
            host.await("[kick Alice] §bYOURSERVER.COM", 5);
            host.await("[stop]", 5);
            assertTrue(host.exits(10));
        }
    }

    // The version command with the site down: the failure reaches the console behind the prefix the periodic check was given
    @Test
    void versionWithoutTheSiteReportsTheFailure() throws Exception {
        try (Host host = new Host(Host.SPIGOT, dir)) {
            // The check at start already fails because no site options are given; the version
            // command then prints the same failure again along with the status line.
            host.await("[console] §7[§cShutDown§7] §cUpdate checker failed!", 10);
            host.type("shutdown version");
            host.await("[console] §7[§cShutDown§7] §cUpdate checker failed!", 10);
            host.await("[console] §7[§cShutDown§7] The current version: 2.0.0 Checking for Update: &cUpdate checker failed!", 5);
        }
    }

    @Test
    void nowKicksSavesAndStops() throws Exception {
        try (Host host = new Host(Host.SPIGOT, dir)) {
            host.type("join Alice");
            // The awaits expect the kick, a save-all run as console, the stopping message and then
            // the stop.
            host.type("shutdown now");
            host.await("[kick Alice] §bYOURSERVER.COM", 5);
            host.await("[command] CONSOLE: save-all", 5);
            host.await("[console] §7[§cShutDown§7] Server is stopping now", 5);
            host.await("[stop]", 5);
            assertTrue(host.exits(10));
        }
    }

    // The node in settings.permission is the one a player needs; the console needs none
    @Test
    void playerNeedsTheConfiguredPermission() throws Exception {
        Host.config(dir, "permission: spigot.stop");
        try (Host host = new Host(Host.SPIGOT, dir)) {
            // The first player holds only the default node server.shutdown and is refused; the
            // second holds the configured spigot.stop and may start the countdown.
            host.type("join Eve server.shutdown");
            host.type("join Bob spigot.stop");
            host.type("as Eve shutdown 2");
            host.await("[to Eve] §7[§bServer§7] §cYou have no permission to perform this Command!", 5);
            host.type("as Bob shutdown 2");
            host.await("[to Bob] §7[§bServer§7] Server is stopping in 2 seconds", 5);
            host.await("[stop]", 5);
        }
    }

    // A site that never answers holds neither the periodic update check nor metrics on the main thread
    @Test
    void aSiteThatNeverAnswersHoldsNoTick() throws Exception {
        // Both names resolve to loopback, where the socket below takes connections but never
        // answers, so a request that waited on the main thread would hold up the countdown.
        Path hosts = Files.writeString(dir.resolve("hosts"), "127.0.0.1 api.spigotmc.org metrics.dorsalix.de\n");
        // Nothing ever calls accept, so connections wait in the backlog of 50 and get no reply.
        try (ServerSocket silent = new ServerSocket(443, 50, InetAddress.getLoopbackAddress());
                Host host = new Host(Host.SPIGOT, dir, "-Djdk.net.hosts.file=" + hosts)) {
            host.type("shutdown 1");
            host.await("[console] §7[§cShutDown§7] Server is stopping in 1 seconds", 5);
            host.await("[stop]", 5);
        }
    }

    // A time already past today fires once and is recorded; the same day it does not fire again
    @Test
    void autoShutdownFiresOncePerDay() throws Exception {
        // A time of 00:00 has passed by the time the test runs, so the auto shutdown fires soon
        // after start with a 1 second timer.
        Host.config(dir, "auto_shutdown: true", "auto_shutdown_time: '00:00'", "default_timer: 1");
        try (Host host = new Host(Host.SPIGOT, dir)) {
            host.await("[broadcast] §7[§cShutDown§7] Server is stopping in 1 seconds", 15);
            host.await("[stop]", 5);
            assertTrue(host.exits(10));
        }
        // The run records today's date in MM-dd-yyyy form as last_auto_shutdown.
        assertTrue(Files.readString(dir.resolve("plugins/ShutDown/config.yml"))
                .contains("last_auto_shutdown: " + LocalDate.now().format(DateTimeFormatter.ofPattern("MM-dd-yyyy"))));
        Files.delete(dir.resolve("plugins/ShutDown.jar"));
        try (Host host = new Host(Host.SPIGOT, dir)) {
            // Over 13 seconds on the same day, the host must neither exit nor print any stopping
            // message.
            assertFalse(host.exits(13));
            assertFalse(host.output().contains("Server is stopping"), host.output());
        }
    }

    // The old debug.log goes at start; the join is logged and the author greeted
    @Test
    void joinIsLoggedAndTheAuthorGreeted() throws Exception {
        Host.config(dir, "debug: true");
        // Written before start; enabling purges the old log, so only lines from this run remain.
        Files.writeString(dir.resolve("plugins/ShutDown/debug.log"), "OLD LINE\n");
        try (Host host = new Host(Host.SPIGOT, dir)) {
            host.type("join Author 00000000-0000-4000-8000-000000000000");
            host.await("[to Author] §7[§bServer§7]  §aDieser Server nutzt dein Plugin ShutDown! §7Version: §62.0.0", 5);
            host.type("stop");
            assertTrue(host.exits(10));
        }
        String log = Files.readString(dir.resolve("plugins/ShutDown/debug.log"));
        assertFalse(log.contains("OLD LINE"), log);
        assertTrue(log.contains("YOU'VE ENABLED DEBUG-MODE"), log);
        assertTrue(log.contains("Player Author (00000000-0000-4000-8000-000000000000) just joined! IP: "), log);
    }

    // Another plugin is told of the shutdown, and its cancel stops the countdown before the kick
    @Test
    void listenerIsToldAndCancelsTheCountdown() throws Exception {
        // Adds SpigotListener as a second plugin, described by plugin.yml; it logs the timer and
        // cancels the event.
        Host.listener(dir, SpigotListener.class, "plugin.yml");
        try (Host host = new Host(Host.SPIGOT, dir)) {
            host.type("join Alice");
            host.type("shutdown 2");
            host.await("[console] Listener told of a shutdown in 2", 5);
            // After 4 seconds, past the 2 second countdown, the host has not exited, and no kick
            // or countdown broadcast has shown.
            assertFalse(host.exits(4));
            assertFalse(host.output().contains("[kick Alice]"), host.output());
            assertFalse(host.output().contains("ShutDown in:"), host.output());
        }
    }
}
