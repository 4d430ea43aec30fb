package de.dorsalix.shutdown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs on the Spigot stand-in. */
class SpigotIT {

    @TempDir
    Path dir;

    // S1, S2
    @Test
    void enablesWithDefaultsAndCountsDownKicksAndStops() throws Exception {
        try (Host host = new Host(Host.SPIGOT, dir)) {
            host.await("§a Plugin active!", 5);
            host.await("ShutDown v.", 5);
            String config = Files.readString(dir.resolve("plugins/ShutDown/config.yml"));
            assertTrue(config.contains("default_timer: 10") && config.contains("permission: server.shutdown"), config);
            assertTrue(Files.readString(dir.resolve("plugins/ShutDown/messages.yml")).contains("broadcastmsg: '&bServer ShutDown in: &c%s%'"));
            host.type("join Alice");
            host.type("shutdown 2");
            host.await("[console] §7[§cShutDown§7] Server is stopping in 2 seconds", 5);
            host.await("[broadcast] §7[§bServer§7] §bServer ShutDown in: §c2", 5);
            host.await("[broadcast] §7[§bServer§7] §bServer ShutDown in: §c1", 5);
            host.await("[kick Alice] §bYOURSERVER.COM", 5);
            host.await("[stop]", 5);
            assertTrue(host.exits(10));
        }
    }

    // S7 with the site down: the failure reaches the console behind the prefix the periodic check was given
    @Test
    void versionWithoutTheSiteReportsTheFailure() throws Exception {
        try (Host host = new Host(Host.SPIGOT, dir)) {
            host.await("[console] §7[§cShutDown§7] §cUpdate checker failed!", 10);
            host.type("shutdown version");
            host.await("[console] §7[§cShutDown§7] §cUpdate checker failed!", 10);
            host.await("[console] §7[§cShutDown§7] The current version: 2.0.0 Checking for Update: &cUpdate checker failed!", 5);
        }
    }
}
