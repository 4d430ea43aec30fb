/*
 * Starts the plug-in inside the BungeeCord host jar in a fresh folder and drives it through
 * console lines, then checks the console output and the files written under plugins/ShutDown. Each
 * test owns one Host, closed by try-with-resources, and awaits expected lines in the order they
 * must appear.
 */
package de.dorsalix.shutdown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import de.dorsalix.shutdown.listener.BungeeListener;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in on the BungeeCord stand-in. */
class BungeeIT {

    /**
     * A fresh folder per test is needed because Host copies ShutDown.jar into plugins/ and that
     * copy fails if the jar is already there.
     */
    @TempDir
    Path dir;

    @Test
    void enablesWithDefaultsAndCountsDownDisconnectsAndStops() throws Exception {
        try (Host host = new Host(Host.BUNGEE, dir)) {
            // Host resets its cursor after startup, so lines printed while the plug-in enabled can
            // still be awaited here.
            host.await("[console] §fShutDown for BungeeCord started!", 5);
            host.await("Version: 2.0.0", 5);
            // No config was written beforehand, so these files hold the defaults the plug-in
            // creates on its first start.
            String config = Files.readString(dir.resolve("plugins/ShutDown/config.yml"));
            assertTrue(config.contains("defaulttimer: 10") && config.contains("permission: server.shutdown"), config);
            assertTrue(Files.readString(dir.resolve("plugins/ShutDown/messages.yml")).contains("broadcastmsg: '&bServer ShutDown in: &c%s%'"));
            host.type("join Alice");
            host.type("shutdown 2");
            host.await("[console] §7[§cShutDown§7] Server is stopping in 2 seconds", 5);
            // The & codes from messages.yml come out as § codes, and %s% is replaced by the
            // remaining seconds, so 2 gives "§c2".
            host.await("[broadcast] §7[§bServer§7] §bServer ShutDown in: §c2", 5);
            host.await("[broadcast] §7[§bServer§7] §bServer ShutDown in: §c1", 5);
            host.await("[disconnect Alice] §bYOURSERVER.COM", 5);
            // The countdown of 2 shows 2 and 1, then disconnects the joined player and stops the
            // proxy, in that order.
            host.await("[stop]", 5);
            assertTrue(host.exits(10));
        }
    }

    // The node in settings.permission is the one a player needs
    @Test
    void playerNeedsTheConfiguredPermission() throws Exception {
        // Written before the Host starts, so the plug-in reads proxy.stop instead of the default
        // node server.shutdown.
        Host.config(dir, "permission: proxy.stop");
        try (Host host = new Host(Host.BUNGEE, dir)) {
            // Bob's join line names only server.shutdown, which no longer grants the command.
            host.type("join Bob server.shutdown");
            host.type("as Bob shutdown 2");
            host.await("[to Bob] §7[§bServer§7] §cYou have no permission to perform this Command!", 5);
            host.type("join Alice proxy.stop");
            host.type("as Alice shutdown 2");
            host.await("[to Alice] §7[§bServer§7] Server is stopping in 2 seconds", 5);
            host.await("§bServer ShutDown in: §c1", 5);
            assertTrue(host.exits(10));
        }
    }

    // Each sender's version cooldown lasts its own 51 seconds, however many senders are on it
    @Test
    void versionCooldownLastsForEachSender() throws Exception {
        try (Host host = new Host(Host.BUNGEE, dir)) {
            host.type("join P1 server.shutdown");
            host.type("join P2 server.shutdown");
            // The console and two players each ask once; all three get the version, and P2's reply
            // is awaited as the last of them.
            String[] senders = {"shutdown version", "as P1 shutdown version", "as P2 shutdown version"};
            for (String line : senders) {
                host.type(line);
            }
            host.await("[to P2] §7[§bServer§7] The current version: 2.0.0", 10);
            // Twenty seconds later every sender is still cooling down, so the second round adds no
            // version line and the count stays at 3.
            Thread.sleep(20000);
            for (String line : senders) {
                host.type(line);
            }
            host.await("[to P2] §7[§bServer§7] §c/shutdown version has a built in cooldown", 10);
            assertEquals(3, host.output().split("The current version").length - 1, host.output());
        }
    }

    // The old debug.log goes at start; the join is logged and the author greeted
    @Test
    void joinIsLoggedAndTheAuthorGreeted() throws Exception {
        Host.config(dir, "debug: true");
        // Seeded before start so the test can check that the plug-in replaces the old log.
        Files.writeString(dir.resolve("plugins/ShutDown/debug.log"), "OLD LINE\n");
        try (Host host = new Host(Host.BUNGEE, dir)) {
            host.type("join Author 00000000-0000-4000-8000-000000000000");
            host.await("[to Author] §7[§bServer§7]  §aDieser Server nutzt dein Plugin ShutDown! §7Version: §62.0.0", 5);
            host.type("stop");
            assertTrue(host.exits(10));
        }
        // Read after the try block, when the process has stopped and closed the log.
        String log = Files.readString(dir.resolve("plugins/ShutDown/debug.log"));
        assertFalse(log.contains("OLD LINE"), log);
        assertTrue(log.contains("Player Author (00000000-0000-4000-8000-000000000000) just joined! IP: "), log);
    }

    // The check repeats, so a time that comes while the proxy runs still shuts it down
    @Test
    void autoShutdownFiresAtTheNextMinute() throws Exception {
        // HH:mm one minute ahead; the 70-second wait below covers reaching that minute plus one
        // run of the repeating check.
        String next = LocalTime.now().plusMinutes(1).format(DateTimeFormatter.ofPattern("HH:mm"));
        Host.config(dir, "auto_shutdown: true", "auto_shutdown_time: '" + next + "'", "defaulttimer: 2");
        try (Host host = new Host(Host.BUNGEE, dir)) {
            host.await("[broadcast] §7[§cShutDown§7] Server is stopping in 2 seconds", 70);
            host.await("§bServer ShutDown in: §c1", 5);
            host.await("[stop]", 5);
            assertTrue(host.exits(10));
        }
        // After firing, the plug-in records today's date in MM-dd-yyyy form so the shutdown is not
        // repeated that day.
        assertTrue(Files.readString(dir.resolve("plugins/ShutDown/config.yml"))
                .contains("last_auto_shutdown: " + LocalDate.now().format(DateTimeFormatter.ofPattern("MM-dd-yyyy"))));
    }

    @Test
    void nowStopsTheProxy() throws Exception {
        try (Host host = new Host(Host.BUNGEE, dir)) {
            host.type("join Alice");
            host.type("shutdown now");
            // "now" skips the countdown; the stop is awaited before the disconnect, since await
            // only searches past the last matched line.
            host.await("[console] §7[§cShutDown§7] Server is stopping now", 5);
            host.await("[stop]", 5);
            host.await("[disconnect Alice] §bYOURSERVER.COM", 5);
            assertTrue(host.exits(10));
        }
    }

    @Test
    void listenerIsToldOfTheShutdown() throws Exception {
        // Builds plugins/Listener.jar from BungeeListener with a bungee.yml description, so a
        // second plug-in loads alongside ShutDown.
        Host.listener(dir, BungeeListener.class, "bungee.yml");
        try (Host host = new Host(Host.BUNGEE, dir)) {
            host.type("shutdown 1");
            // BungeeListener prints this line once ShutDown tells it a shutdown is coming, with
            // the countdown length of 1.
            host.await("Listener told of a shutdown in 1", 5);
            host.await("[stop]", 5);
        }
    }
}
