/*
 * Runs a host jar as a child java process in a test folder holding plugins/ShutDown.jar, feeds
 * console lines to its standard input and collects its merged output on a daemon thread. Tests
 * prepare the folder with config and listener first, then construct Host, which blocks until the
 * host prints "Done!". await walks a shared cursor forward through the collected lines, so
 * expected lines must be awaited in output order; output returns everything regardless of the
 * cursor. close kills the process.
 */
package de.dorsalix.shutdown;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

/**
 * A host stand-in started as its README says, "java -jar STAND-IN.jar" in a folder holding plugins/ShutDown.jar,
 * with console lines typed in and its output read back.
 */
final class Host implements AutoCloseable {

    /**
     * The working directory is taken as the plugin module, so the built jars and test classes are
     * resolved from it.
     */
    static final Path MODULE = Paths.get("").toAbsolutePath();
    static final Path SPIGOT = MODULE.resolve("../stubs/bukkit/target/spigot-standin.jar").normalize();
    static final Path BUNGEE = MODULE.resolve("../stubs/bungeecord/target/bungeecord-standin.jar").normalize();
    /** Every key either host reads, with its default; tests override what they need. */
    private static final String[] SETTINGS = {"permission: server.shutdown", "updateChecker: true", "default_timer: 10",
        "defaulttimer: 10", "debug: false", "auto_shutdown: false", "auto_shutdown_time: '00:00'",
        "last_auto_shutdown: MM-dd-yyyy", "metrics: true"};

    /**
     * The child process; its standard error is merged into standard output.
     */
    private final Process process;
    private final Writer console;
    /**
     * Every output line, appended by the reader thread; all access synchronizes on this list,
     * which also serves as the monitor for await.
     */
    private final List<String> lines = new ArrayList<>();
    /**
     * Index of the next line await will inspect; lines before it are never matched again.
     */
    private int cursor;

    Host(Path standIn, Path folder, String... jvmOptions) throws IOException {
        Files.createDirectories(folder.resolve("plugins"));
        // Files.copy without options throws if the target exists, so each folder can hold only one
        // Host.
        Files.copy(MODULE.resolve("target/ShutDown.jar"), folder.resolve("plugins/ShutDown.jar"));
        List<String> command = new ArrayList<>(List.of("java"));
        command.addAll(Arrays.asList(jvmOptions));
        command.addAll(List.of("-jar", standIn.toString()));
        // Options go between "java" and "-jar", for example java -Xmx256m -jar spigot-standin.jar.
        process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
        console = new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    synchronized (lines) {
                        lines.add(line);
                        // Wakes any await blocked in lines.wait so it rescans from the cursor.
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        // A daemon thread does not keep the test JVM alive if the process outlives the test.
        reader.setDaemon(true);
        reader.start();
        await("Done!", 30);
        // Reset so tests can still await lines printed before "Done!", such as the plug-in's
        // startup messages.
        cursor = 0;
    }

    /** Writes plugins/ShutDown/config.yml with every setting, the given "key: value" lines added or overriding. */
    static void config(Path folder, String... overrides) throws IOException {
        Map<String, String> settings = new LinkedHashMap<>();
        for (String setting : SETTINGS) {
            // The key is the text before the first colon, for example "defaulttimer" for
            // "defaulttimer: 10"; a line without a colon throws StringIndexOutOfBoundsException.
            settings.put(setting.substring(0, setting.indexOf(':')), setting);
        }
        for (String setting : overrides) {
            // An existing key keeps its place in the LinkedHashMap and gets the new line; an
            // unknown key is appended at the end.
            settings.put(setting.substring(0, setting.indexOf(':')), setting);
        }
        Files.createDirectories(folder.resolve("plugins/ShutDown"));
        // Each setting is indented by two spaces under "settings:", giving one YAML map.
        Files.writeString(folder.resolve("plugins/ShutDown/config.yml"), "settings:\n  " + String.join("\n  ", settings.values()) + "\n");
    }

    /** Both stand-ins, for tests that run on each host. */
    static Stream<Path> standIns() {
        return Stream.of(SPIGOT, BUNGEE);
    }

    /** Puts a plugin built from a test class into plugins/Listener.jar, with the given description file. */
    static void listener(Path folder, Class<?> main, String descriptionFile) throws IOException {
        Files.createDirectories(folder.resolve("plugins"));
        String classFile = main.getName().replace('.', '/') + ".class";
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(folder.resolve("plugins/Listener.jar")))) {
            jar.putNextEntry(new JarEntry(descriptionFile));
            // The description names the test class as main and carries both depend and depends
            // naming ShutDown.
            jar.write(("name: Listener\nversion: 1.0.0\nmain: " + main.getName() + "\ndepend: [ShutDown]\ndepends: [ShutDown]\n")
                    .getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new JarEntry(classFile));
            // Only the main class file is packed, read from the compiled test classes.
            jar.write(Files.readAllBytes(MODULE.resolve("target/test-classes").resolve(classFile)));
        }
    }

    void type(String line) throws IOException {
        console.write(line + "\n");
        // Flushed so the host reads the line immediately instead of when the buffer fills.
        console.flush();
    }

    /** Waits for a line, after the last one awaited, that contains the text; returns it. */
    String await(String text, int seconds) {
        // Multiplying by 1000L keeps the deadline in long arithmetic.
        long end = System.currentTimeMillis() + seconds * 1000L;
        synchronized (lines) {
            while (true) {
                for (; cursor < lines.size(); cursor++) {
                    if (lines.get(cursor).contains(text)) {
                        // The cursor moves past the matched line, so the next await searches only
                        // later output.
                        return lines.get(cursor++);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    // The failure message lists every line collected, not only those after the
                    // cursor.
                    fail("no line with \"" + text + "\" in:\n" + String.join("\n", lines));
                }
                try {
                    // Releases the lock while waiting so the reader thread can append, and wakes
                    // at the deadline if no line comes.
                    lines.wait(left);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    fail(ex);
                }
            }
        }
    }

    /** Everything printed so far. */
    String output() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }

    boolean exits(int seconds) throws InterruptedException {
        // Returns false on timeout and leaves the process running; close still kills it.
        return process.waitFor(seconds, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        // Runs at the end of each try-with-resources block, whether the host already stopped or
        // not.
        process.destroyForcibly();
    }
}
