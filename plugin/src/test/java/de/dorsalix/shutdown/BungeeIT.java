package de.dorsalix.shutdown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs on the BungeeCord stand-in. */
class BungeeIT {

    @TempDir
    Path dir;

    // B1, B2
    @Test
    void enablesWithDefaultsAndCountsDownDisconnectsAndStops() throws Exception {
        try (Host host = new Host(Host.BUNGEE, dir)) {
            host.await("[console] §fShutDown for BungeeCord started!", 5);
            host.await("Version: 2.0.0", 5);
            String config = Files.readString(dir.resolve("plugins/ShutDown/config.yml"));
            assertTrue(config.contains("defaulttimer: 10") && config.contains("permission: server.shutdown"), config);
            assertTrue(Files.readString(dir.resolve("plugins/ShutDown/messages.yml")).contains("broadcastmsg: '&bServer ShutDown in: &c%s%'"));
            host.type("join Alice");
            host.type("shutdown 2");
            host.await("[console] §7[§cShutDown§7] Server is stopping in 2 seconds", 5);
            host.await("[broadcast] §7[§bServer§7] §bServer ShutDown in: §c2", 5);
            host.await("[broadcast] §7[§bServer§7] §bServer ShutDown in: §c1", 5);
            host.await("[disconnect Alice] §bYOURSERVER.COM", 5);
            host.await("[stop]", 5);
            assertTrue(host.exits(10));
        }
    }
}
