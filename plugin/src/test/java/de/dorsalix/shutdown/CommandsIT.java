/*
 * Runs each /shutdown form once on each host jar, via Host#standIns, by typing it at the console
 * and awaiting the replies in order. The tests cover the default and given countdowns, refused
 * arguments, cancelling, reloading edited messages, help, and which argument wins when a line
 * mixes words.
 */
package de.dorsalix.shutdown;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.api.io.TempDir;

/** The /shutdown subcommands typed at the console of each host stand-in. */
class CommandsIT {

    @TempDir
    Path dir;

    @ParameterizedTest
    @MethodSource("de.dorsalix.shutdown.Host#standIns")
    void withoutArgumentsCountsDownTheDefaultTimer(Path standIn) throws Exception {
        // Both timer keys are set because SETTINGS lists both and the same test runs on either
        // host.
        Host.config(dir, "default_timer: 2", "defaulttimer: 2");
        try (Host host = new Host(standIn, dir)) {
            host.type("shutdown");
            host.await("[console] §7[§cShutDown§7] Server is stopping in 2 seconds", 5);
            host.await("[broadcast] §7[§bServer§7] §bServer ShutDown in: §c2", 5);
            host.await("§bServer ShutDown in: §c1", 5);
            host.await("[stop]", 5);
            assertTrue(host.exits(10));
        }
    }

    // A number above 10 is announced first; a word that is no keyword is no number
    @ParameterizedTest
    @MethodSource("de.dorsalix.shutdown.Host#standIns")
    void aNumberSetsTheCountdownAndAnythingElseIsRefused(Path standIn) throws Exception {
        try (Host host = new Host(standIn, dir)) {
            host.type("shutdown soon");
            // "soon" is not a keyword, so it is read as a number and refused.
            host.await("The first argument has to be a number", 5);
            host.type("shutdown 12");
            host.await("Server is stopping in 12 seconds", 5);
            // Only countdowns above 10 get this extra broadcast before the per-second lines, which
            // start being awaited at 10.
            host.await("[broadcast] §7[§bServer§7] §bThe Server is stopping in§c 12 §bseconds!", 5);
            host.await("§bServer ShutDown in: §c10", 5);
        }
    }

    @ParameterizedTest
    @MethodSource("de.dorsalix.shutdown.Host#standIns")
    void terminateCancelsTheCountdown(Path standIn) throws Exception {
        try (Host host = new Host(standIn, dir)) {
            host.type("join Alice");
            host.type("shutdown 4");
            // Awaiting 3 proves the countdown of 4 is running before the next commands are typed.
            host.await("§bServer ShutDown in: §c3", 5);
            // a second countdown while one runs starts no task of its own
            host.type("shutdown 30");
            host.type("shutdown terminate");
            host.await("[console] §7[§cShutDown§7] Terminating ShutDown", 5);
            host.await("[broadcast] §7[§bServer§7] §aThe ShutDown was canceled!", 5);
            // exits(5) returning false means the process was still alive after five seconds, so
            // the cancelled countdown did not stop it.
            assertFalse(host.exits(5));
            assertFalse(host.output().contains("ShutDown in: §c1"), host.output());
            assertFalse(host.output().contains("stopping in§c 30"), host.output());
            // A new countdown after terminate still runs, so cancelling leaves the command usable.
            host.type("shutdown 2");
            host.await("ShutDown in: §c1", 5);
        }
    }

    @ParameterizedTest
    @MethodSource("de.dorsalix.shutdown.Host#standIns")
    void reloadReadsTheEditedMessages(Path standIn) throws Exception {
        try (Host host = new Host(standIn, dir)) {
            Path messages = dir.resolve("plugins/ShutDown/messages.yml");
            // Rewrites the template in place; %s% stays, so a countdown of 30 should read "Down in
            // 30 s" once reloaded.
            Files.writeString(messages, Files.readString(messages).replace("Server is stopping in %s% seconds", "Down in %s% s"));
            host.type("shutdown reload");
            host.await("The config was reloaded", 5);
            host.type("shutdown 30");
            // This line only appears if reload reread messages.yml, because the file was edited
            // after startup.
            host.await("[console] §7[§cShutDown§7] Down in 30 s", 5);
            // a handled command gets no usage text from the host
            assertFalse(host.output().lines().anyMatch("[console] /shutdown"::equals), host.output());
        }
    }

    @ParameterizedTest
    @MethodSource("de.dorsalix.shutdown.Host#standIns")
    void helpListsTheSubcommands(Path standIn) throws Exception {
        try (Host host = new Host(standIn, dir)) {
            host.type("shutdown help");
            host.await("--- Help for ShutDown ---", 5);
            host.await("/shutdown <amount> - stops the Server with an delay of the given amount in seconds", 5);
            host.await("/shutdown terminate - cancels a shutdown", 5);
        }
    }

    // Keywords come before numbers: a keyword takes extra words, a number takes none
    @ParameterizedTest
    @MethodSource("de.dorsalix.shutdown.Host#standIns")
    void keywordsWinAndANumberMustStandAlone(Path standIn) throws Exception {
        try (Host host = new Host(standIn, dir)) {
            // "3 please" has a number plus an extra word, so it starts no countdown; "help me"
            // still shows help because a keyword ignores extra words.
            host.type("shutdown 3 please");
            host.type("shutdown help me");
            host.await("--- Help for ShutDown ---", 5);
            // Checked after the help reply arrives, so the earlier line has already been handled
            // by then.
            assertFalse(host.output().contains("stopping in 3"), host.output());
        }
    }
}
