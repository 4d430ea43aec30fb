package de.dorsalix.shutdown;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** The version comparison behind /shutdown version and the check at start, against the site stand-in. */
class VersionIT {

    /** What a local 2.0.0 says of each published version. */
    private static final Map<String, String> STATUS = Map.of(
            "3.0.0", "§cNew Major Update available! (2.0.0->3.0.0)",
            "2.1.0", "§cNew Minor Update available! (2.0.0->2.1.0)",
            "2.0.1", "§cNew Patch available! (2.0.0->2.0.1)",
            "2.0.0", "§aThe Server is running the latest version of ShutDown",
            "1.9.9", "§cProbably developing new update! (OnlineVersion->1.9.9->2.0.0 <-LocalVersion)");

    @TempDir
    Path siteFolder;
    @TempDir
    Path dir;

    @ParameterizedTest
    @MethodSource("de.dorsalix.shutdown.Host#standIns")
    void eachPartIsComparedInTurn(Path standIn) throws Exception {
        Path download = Files.writeString(siteFolder.resolve("update.jar"), "jar");
        Site site = new Site(siteFolder, "1.9.9", download);
        try (Host host = new Host(standIn, dir, site.options())) {
            // the check at start compares the same way
            host.await("[console] §7[§cShutDown§7] §cProbably developing new update! (OnlineVersion->1.9.9->2.0.0<-LocalVersion)", 10);
            int player = 0;
            for (Map.Entry<String, String> status : STATUS.entrySet()) {
                site.close();
                site = new Site(siteFolder, status.getKey(), download);
                // a new player each time, so that no version cooldown applies
                host.type("join P" + ++player + " server.shutdown");
                host.type("as P" + player + " shutdown version");
                host.await("[to P" + player + "] §7[§bServer§7] The current version: 2.0.0 Checking for Update: " + status.getValue(), 10);
            }
        } finally {
            site.close();
        }
    }
}
