/*
 * Starts the stubs/site/start script through bash in the given folder with a version and a
 * download path, and waits until its log says listening. options() points a host's name lookup and
 * TLS trust at files in that folder, and close() ends the process.
 */
package de.dorsalix.shutdown;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The site stand-in, started as its README says ("stubs/site/start VERSION DOWNLOAD" in a folder). */
final class Site implements AutoCloseable {

    private final Process process;
    private final Path folder;

    Site(Path folder, String version, Path download) throws IOException, InterruptedException {
        this.folder = folder;
        Path log = folder.resolve("site.log");
        // Output and errors both go to site.log, which the loop below polls.
        process = new ProcessBuilder("bash", Host.MODULE.resolve("../stubs/site/start").toString(), version, download.toString())
                .directory(folder.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // Polls at most 300 times with 100 ms sleeps, about 30 seconds; if listening never shows,
        // the loop ends and the constructor returns.
        for (int i = 0; i < 300 && !Files.readString(log).contains("listening"); i++) {
            // A script that exits before listening fails the test with its log.
            if (!process.isAlive()) {
                fail("the site stand-in ended:\n" + Files.readString(log));
            }
            Thread.sleep(100);
        }
    }

    /** The JVM options that point a host at this site. */
    String[] options() {
        return new String[] {"-Djdk.net.hosts.file=" + folder.resolve("hosts"),
            "-Djavax.net.ssl.trustStore=" + folder.resolve("trust.p12"), "-Djavax.net.ssl.trustStorePassword=changeit"};
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // Blocks until the process has ended, so a following Site in the same folder starts after
        // this one is gone.
        process.waitFor();
    }
}
