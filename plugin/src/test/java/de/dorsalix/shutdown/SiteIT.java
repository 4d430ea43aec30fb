/*
 * Runs the plugin on Spigot and BungeeCord hosts against one site process that all tests of the
 * class share. startSite starts it once with version 2.1.0 and a small download file, and stopSite
 * stops it. Each test gets a fresh dir, may add config lines with Host.config, starts a Host with
 * the site's JVM options and waits for output lines. The tests cover the minor-update notice, the
 * auto-update download, the version command's cooldown and the metrics answer in debug.log.
 */
package de.dorsalix.shutdown;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Update checks, auto-update and metrics on both hosts, against the site stand-in offering 2.1.0. */
class SiteIT {

    /**
     * The local version is 2.0.0 and the site offers 2.1.0, so only the middle part differs and
     * the minor notice is expected.
     */
    private static final String MINOR = "§cNew Minor Update available! (2.0.0->2.1.0)";

    /**
     * Static, so the folder lasts as long as the site started in startSite.
     */
    @TempDir
    static Path siteFolder;
    static Site site;
    static Path download;

    @TempDir
    Path dir;

    @BeforeAll
    static void startSite() throws Exception {
        download = siteFolder.resolve("update.jar");
        // The content does not matter; the auto-update test compares the saved jar with this file
        // byte for byte.
        Files.write(download, new byte[] {'P', 'K', 3, 4, 42});
        site = new Site(siteFolder, "2.1.0", download);
    }

    @AfterAll
    static void stopSite() throws Exception {
        site.close();
    }

    @Test
    void spigotAnnouncesTheNewVersionAndDownloadsItWithAutoUpdate() throws Exception {
        Host.config(dir, "autoUpdate: true");
        try (Host host = new Host(Host.SPIGOT, dir, site.options())) {
            host.await("[console] §7[§cShutDown§7] " + MINOR, 10);
            host.await("§7Download at: §6https://www.spigotmc.org/resources/65805/updates", 5);
            host.await("§aDownloading Minor Update...", 5);
            // Waits for the path to show in the output, so the file is read only after the host
            // has reported it.
            host.await("plugins/update/ShutDown.jar", 10);
            assertArrayEquals(Files.readAllBytes(download), Files.readAllBytes(dir.resolve("plugins/update/ShutDown.jar")));
        }
    }

    @Test
    void spigotVersionShowsTheStatusThenItsCooldown() throws Exception {
        try (Host host = new Host(Host.SPIGOT, dir, site.options())) {
            host.type("shutdown version");
            // The second request comes within the cooldown and gets the cooldown message.
            host.type("shutdown version");
            host.await("[console] §7[§cShutDown§7] The current version: 2.0.0 Checking for Update: " + MINOR, 10);
            host.await("[console] §7[§cShutDown§7] §c/shutdown version has a built in cooldown", 5);
            // The cooldown lasts 40 ticks, about 2 seconds, so after 2.5 seconds a third request
            // gets the version line again.
            Thread.sleep(2500);
            host.type("shutdown version");
            host.await("The current version: 2.0.0", 10);
        }
    }

    // The salt is written once and reported again after a restart
    @Test
    void spigotMetricsAnswerReachesTheDebugLogWithTheKeptSalt() throws Exception {
        Host.config(dir, "debug: true");
        // Two starts in the same dir: the first writes the salt into config.yml, and the second
        // must report that same salt.
        for (int start = 0; start < 2; start++) {
            try (Host host = new Host(Host.SPIGOT, dir, site.options())) {
                host.await("Metrics received:", 10);
                host.type("stop");
                assertTrue(host.exits(10));
            }
            // Read after the host has exited, so config.yml holds the salt that this run kept.
            Matcher salt = Pattern.compile("salt: (\\S+)").matcher(Files.readString(dir.resolve("plugins/ShutDown/config.yml")));
            assertTrue(salt.find());
            assertTrue(Files.readString(dir.resolve("plugins/ShutDown/debug.log")).contains(
                    "Metrics received: type=SPIGOT, players=0, version=2.0.0, salt=" + salt.group(1)));
            Files.delete(dir.resolve("plugins/ShutDown.jar"));
        }
    }

    @Test
    void bungeeAnnouncesAtEnableAnswersVersionAndReportsMetrics() throws Exception {
        Host.config(dir, "debug: true");
        try (Host host = new Host(Host.BUNGEE, dir, site.options())) {
            host.await("[console] §7[§cShutDown§7] " + MINOR, 5);
            host.await("Metrics received: type=BUNGEECORD, players=0, version=2.0.0", 10);
            host.type("shutdown version");
            host.type("shutdown version");
            host.await("[console] §7[§cShutDown§7] The current version: 2.0.0 Checking for Update: " + MINOR, 10);
            host.await("§c/shutdown version has a built in cooldown", 5);
            host.type("stop");
            assertTrue(host.exits(10));
            assertTrue(Files.readString(dir.resolve("plugins/ShutDown/debug.log")).contains("Metrics received: type=BUNGEECORD"));
        }
    }
}
