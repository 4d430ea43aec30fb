// Stand-in for a Spigot server (not served by any registry): run in a folder holding plugins/*.jar, it loads and
// enables the plugins, ticks 20 times a second on its main thread, runs the scheduler and the event dispatch, and
// reads console lines:
//   shutdown 15                          a console command
//   join NAME [UUID] [PERMISSION...]     a player joins (PlayerJoinEvent)
//   as NAME shutdown now                 that player runs the command
//   stop                                 stops the server
// Every message to the console or a player, broadcast, kick and the stop is printed as one tagged line.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class SpigotServer implements Server, PluginManager, BukkitScheduler, ConsoleCommandSender {

    private static final long TICK_NANOS = 50_000_000L;

    private final Logger logger = Logger.getLogger("Minecraft");
    private final ConcurrentLinkedQueue<String> console = new ConcurrentLinkedQueue<>();
    // Synchronized, as the server's player list is, since async tasks read it too.
    private final Map<String, StandInPlayer> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Registration> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private List<JavaPlugin> plugins = new ArrayList<>();
    private long currentTick;
    private int lastTaskId;
    private volatile boolean stopping;

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        SpigotServer server = new SpigotServer();
        Bukkit.setServer(server);
        server.run();
    }

    static synchronized void print(String tag, String text) {
        System.out.println("[" + tag + "] " + text);
    }

    private void run() throws Exception {
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("log", new SimpleFormatter().formatMessage(record));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugins = JavaPluginLoader.loadPlugins(new File("plugins"));
        for (JavaPlugin plugin : plugins) {
            logger.info("Enabling " + plugin.getDescription().getFullName());
            try {
                plugin.onEnable();
            } catch (Throwable ex) {
                logger.severe("Error occurred while enabling " + plugin.getDescription().getFullName());
                ex.printStackTrace();
            }
        }
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    console.add(line.trim());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        logger.info("Done! Type shutdown, join NAME [UUID] [PERMISSION...], as NAME COMMAND or stop");
        long next = System.nanoTime();
        while (!stopping) {
            currentTick++;
            for (String line = console.poll(); line != null && !stopping; line = console.poll()) {
                consoleLine(line);
            }
            runDueTasks();
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
        }
        print("stop", "Stopping server");
        for (StandInPlayer player : new ArrayList<>(players.values())) {
            player.kickPlayer("Server closed");
        }
        for (int i = plugins.size() - 1; i >= 0; i--) {
            logger.info("Disabling " + plugins.get(i).getDescription().getFullName());
            try {
                plugins.get(i).onDisable();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        System.exit(0);
    }

    private void consoleLine(String line) {
        String[] words = line.split("\\s+");
        if (line.isEmpty()) {
            return;
        }
        if (words[0].equals("join") && words.length > 1) {
            join(words);
        } else if (words[0].equals("as") && words.length > 2) {
            StandInPlayer player = players.get(words[1]);
            if (player == null) {
                print("console", words[1] + " is not online");
            } else {
                dispatchCommand(player, line.substring(line.indexOf(words[2], 3 + words[1].length())));
            }
        } else if (words[0].equals("stop")) {
            shutdown();
        } else {
            dispatchCommand(this, line);
        }
    }

    private void join(String[] words) {
        String name = words[1];
        int first = 2;
        UUID uuid;
        try {
            uuid = UUID.fromString(words[2]);
            first = 3;
        } catch (RuntimeException notUuid) {
            uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }
        StandInPlayer player = new StandInPlayer(name, uuid,
                new HashSet<>(Arrays.asList(words).subList(Math.min(first, words.length), words.length)));
        players.put(name, player);
        print("join", name + " (" + uuid + ") " + player.permissions);
        callEvent(new PlayerJoinEvent(player));
    }

    // Server

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A fresh, modifiable snapshot, unlike Bukkit, whose collection is an unmodifiable live
        // view of the players online.
        return new ArrayList<>(players.values());
    }

    @Override
    public int broadcastMessage(String message) {
        // Prints the message once and counts every online player, while Bukkit sends it only to
        // players holding bukkit.broadcast.user and returns how many got it.
        print("broadcast", message);
        return players.size();
    }

    @Override
    public void shutdown() {
        stopping = true;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /** Runs a plugin's command; the line may start with '/'. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        print("command", sender.getName() + ": " + commandLine);
        String[] words = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).trim().split("\\s+");
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommands().get(words[0].toLowerCase());
            if (command != null) {
                try {
                    command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
                } catch (Throwable ex) {
                    sender.sendMessage("An internal error occurred while attempting to perform this command");
                    ex.printStackTrace();
                }
                return true;
            }
        }
        sender.sendMessage("Unknown command: " + words[0]);
        return false;
    }

    // PluginManager

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods, inherited ones included, are scanned here; Bukkit also registers
        // handler methods of any access declared in the listener's class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                synchronized (handlers) {
                    handlers.add(new Registration(listener, method, handler));
                }
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        List<Registration> matching = new ArrayList<>();
        synchronized (handlers) {
            for (Registration handler : handlers) {
                if (handler.method.getParameterTypes()[0].isInstance(event)) {
                    matching.add(handler);
                }
            }
        }
        matching.sort(Comparator.comparing(handler -> handler.annotation.priority()));
        for (Registration handler : matching) {
            if (handler.annotation.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException ex) {
                logger.severe("Could not pass event " + event.getClass().getSimpleName() + " to " + handler.listener.getClass().getName());
                ex.getCause().printStackTrace();
            } catch (IllegalAccessException ex) {
                ex.printStackTrace();
            }
        }
    }

    // BukkitScheduler

    private Task schedule(Runnable runnable, long delay, long period, boolean async) {
        synchronized (tasks) {
            Task task = new Task(++lastTaskId, runnable, currentTick + Math.max(delay, 1), period, async);
            tasks.add(task);
            return task;
        }
    }

    private void runDueTasks() {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            for (Task task : tasks) {
                if (task.nextRun <= currentTick) {
                    due.add(task);
                }
            }
        }
        for (Task task : due) {
            synchronized (tasks) {
                if (!tasks.contains(task)) {
                    continue;
                }
                if (task.period > 0) {
                    task.nextRun += task.period;
                } else {
                    tasks.remove(task);
                }
            }
            if (task.async) {
                new Thread(task::run, "Async task " + task.id).start();
            } else {
                task.run();
            }
        }
    }

    @Override
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, Math.max(period, 1), false).id;
    }

    @Override
    public void cancelTask(int taskId) {
        synchronized (tasks) {
            tasks.removeIf(task -> task.id == taskId);
        }
    }

    @Override
    public boolean isQueued(int taskId) {
        synchronized (tasks) {
            return tasks.stream().anyMatch(task -> task.id == taskId);
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(task, 0, 0, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(task, delay, 0, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period of zero or less repeats every tick here; Bukkit also turns zero into one, but
        // runs a task with a negative period only once.
        return schedule(task, delay, Math.max(period, 1), false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(task, 0, 0, true);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, Math.max(period, 1), true);
    }

    // ConsoleCommandSender

    @Override
    public void sendMessage(String message) {
        print("console", message);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public boolean hasPermission(String name) {
        // Always true, while Bukkit's console, though op, lacks any registered permission whose
        // default is FALSE.
        return true;
    }

    @Override
    public boolean hasPermission(Permission perm) {
        return true;
    }

    private static final class Registration {
        final Listener listener;
        final Method method;
        final EventHandler annotation;

        Registration(Listener listener, Method method, EventHandler annotation) {
            this.listener = listener;
            this.method = method;
            this.annotation = annotation;
        }
    }

    private static final class Task implements BukkitTask {
        final int id;
        final Runnable runnable;
        final long period;
        final boolean async;
        long nextRun;

        Task(int id, Runnable runnable, long nextRun, long period, boolean async) {
            this.id = id;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
            this.async = async;
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable ex) {
                Bukkit.getLogger().warning("Task #" + id + " generated an exception");
                ex.printStackTrace();
            }
        }

        @Override
        public int getTaskId() {
            return id;
        }
    }

    /** A player who joined from the console; holds just the permissions it was given. */
    private final class StandInPlayer implements Player {
        final String name;
        final UUID uuid;
        final Set<String> permissions;

        StandInPlayer(String name, UUID uuid, Set<String> permissions) {
            this.name = name;
            this.uuid = uuid;
            this.permissions = permissions;
        }

        @Override
        public void sendMessage(String message) {
            print("to " + name, message);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isOp() {
            return false;
        }

        @Override
        public boolean hasPermission(String node) {
            // Only names given at join count; for a name not set on the player, Bukkit grants it
            // when a registered permission of that name defaults to TRUE or NOT_OP.
            return permissions.contains(node);
        }

        @Override
        public boolean hasPermission(Permission perm) {
            // A NOT_OP default gives false here, though Bukkit grants it to any player who is not
            // op.
            return permissions.contains(perm.getName()) || perm.getDefault() == PermissionDefault.TRUE;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public InetSocketAddress getAddress() {
            // A fixed loopback address on port 25565, not the player's own connection.
            return new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565);
        }

        @Override
        public void kickPlayer(String message) {
            // Removes the player without firing PlayerKickEvent or PlayerQuitEvent, both of which
            // Bukkit fires on a kick.
            players.remove(name);
            print("kick " + name, message);
        }
    }
}
