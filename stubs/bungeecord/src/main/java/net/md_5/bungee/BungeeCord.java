// Stand-in for a BungeeCord proxy (not served by any registry), over the real bungeecord-api: run in a folder
// holding plugins/*.jar, it loads and enables them through the api's own PluginManager and reads console lines:
//   shutdown 15                          a console command
//   join NAME [UUID] [PERMISSION...]     a player logs in (PostLoginEvent)
//   as NAME shutdown now                 that player runs the command
//   stop                                 stops the proxy
// Every message to the console or a player, broadcast, disconnect and the stop is printed as one tagged line.
// Commands and scheduled tasks run while holding this object, so a stop takes effect after the one that asked.
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.scheduler.BungeeScheduler;

public class BungeeCord extends ProxyServer {

    private final Logger logger = Logger.getLogger("BungeeCord");
    private final PluginManager pluginManager;
    private final BungeeScheduler scheduler = new BungeeScheduler();
    private final Map<String, ProxiedPlayer> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final CommandSender console = sender(CommandSender.class, "CONSOLE", null, null);
    /**
     * Every ProxyConfig getter answers false, 0 or null, where BungeeCord reads these values from
     * config.yml.
     */
    private final ProxyConfig config = (ProxyConfig) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ProxyConfig.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? false
                    : method.getReturnType() == int.class ? 0 : null);

    public BungeeCord() {
        logger.setUseParentHandlers(false);
        // Each log record is printed as one line tagged log, holding only its formatted message,
        // with no time or level.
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
        ProxyServer.setInstance(this);
        pluginManager = new PluginManager(this);
    }

    public static BungeeCord getInstance() {
        return (BungeeCord) ProxyServer.getInstance();
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        BungeeCord proxy = new BungeeCord();
        synchronized (proxy) {
            proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
            proxy.pluginManager.loadPlugins();
            proxy.pluginManager.enablePlugins();
            proxy.logger.info("Done! Type shutdown, join NAME [UUID] [PERMISSION...], as NAME COMMAND or stop");
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            synchronized (proxy) {
                proxy.consoleLine(line.trim());
            }
        }
    }

    static synchronized void print(String tag, String text) {
        System.out.println("[" + tag + "] " + text);
    }

    private void consoleLine(String line) {
        String[] words = line.split("\\s+");
        if (line.isEmpty()) {
            return;
        }
        if (words[0].equals("join") && words.length > 1) {
            int first = 2;
            UUID uuid;
            try {
                uuid = UUID.fromString(words[2]);
                first = 3;
            } catch (RuntimeException notUuid) {
                uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8));
            }
            Set<String> permissions = new HashSet<>(Arrays.asList(words).subList(Math.min(first, words.length), words.length));
            ProxiedPlayer player = sender(ProxiedPlayer.class, words[1], uuid, permissions);
            players.put(words[1], player);
            print("join", words[1] + " (" + uuid + ") " + permissions);
            // The event gets no target server and a callback that does nothing, so the player is
            // never sent on to a server.
            pluginManager.callEvent(new PostLoginEvent(player, null, (result, error) -> {
            }));
        } else if (words[0].equals("as") && words.length > 2) {
            ProxiedPlayer player = players.get(words[1]);
            if (player == null) {
                print("console", words[1] + " is not online");
            } else if (!pluginManager.dispatchCommand(player, line.substring(line.indexOf(words[2], 3 + words[1].length())))) {
                player.sendMessage("Unknown command: " + words[2]);
            }
        } else if (words[0].equals("stop")) {
            stop();
        } else if (!pluginManager.dispatchCommand(console, line)) {
            console.sendMessage("Command not found: " + words[0]);
        }
    }

    /**
     * The console or a player: answers what the plugins ask of a sender, prints what is sent to it, and leaves
     * the proxy's player list when disconnected.
     */
    private <T> T sender(Class<T> type, String name, UUID uuid, Set<String> permissions) {
        String tag = permissions == null ? "console" : "to " + name;
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "getName":
                case "toString":
                    return name;
                case "getUniqueId":
                    return uuid;
                case "hashCode":
                    return System.identityHashCode(self);
                case "equals":
                    return self == args[0];
                case "hasPermission":
                    return permissions == null || permissions.contains((String) args[0]);
                case "getPermissions":
                    return permissions == null ? Collections.emptySet() : permissions;
                case "getGroups":
                    return Collections.emptySet();
                case "getAddress":
                case "getSocketAddress":
                    // Every sender reports the same loopback address, not a client's own.
                    return new InetSocketAddress(InetAddress.getLoopbackAddress(), 25577);
                case "sendMessage":
                case "sendMessages":
                    print(tag, text(args[args.length - 1]));
                    return null;
                case "disconnect":
                    players.remove(name);
                    print("disconnect " + name, text(args[0]));
                    return null;
                default:
                    // Any other method of CommandSender or ProxiedPlayer throws, where BungeeCord
                    // implements them.
                    throw new UnsupportedOperationException(method.getName() + " is not in the stand-in");
            }
        }));
    }

    private static String text(Object message) {
        if (message instanceof BaseComponent[]) {
            return BaseComponent.toLegacyText((BaseComponent[]) message);
        }
        if (message instanceof BaseComponent) {
            return ((BaseComponent) message).toLegacyText();
        }
        return message instanceof Object[] ? String.join("\n", (String[]) message) : String.valueOf(message);
    }

    @Override
    public String getName() {
        return "BungeeCord";
    }

    @Override
    public String getVersion() {
        return "1.21-R0.4-standin";
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // Gives back the key with its arguments appended as they are, where BungeeCord looks the
        // key up in its messages and formats the arguments into it.
        return name + (args.length > 0 ? " " + Arrays.toString(args) : "");
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        synchronized (players) {
            return new ArrayList<>(players.values());
        }
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name);
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return Collections.emptyMap();
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        // No servers exist here, so a lookup by name is always null.
        return null;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public void stop() {
        stop("Proxy restarting.");
    }

    /**
     * Stops once the command or task now running is over: disconnects every player with the reason, disables
     * the plugins and ends the process.
     */
    @Override
    public void stop(String reason) {
        new Thread(() -> {
            synchronized (this) {
                print("stop", "Closing the proxy");
                for (ProxiedPlayer player : getPlayers()) {
                    player.disconnect(reason);
                }
                for (Plugin plugin : pluginManager.getPlugins()) {
                    logger.info("Disabling " + plugin.getDescription().getName());
                    try {
                        plugin.onDisable();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
                System.exit(0);
            }
        }, "Shutdown Thread").start();
    }

    @Override
    public void registerChannel(String channel) {
    }

    @Override
    public void unregisterChannel(String channel) {
    }

    @Override
    public Collection<String> getChannels() {
        return Collections.emptySet();
    }

    @Override
    public String getGameVersion() {
        return "1.21";
    }

    @Override
    public int getProtocolVersion() {
        return 767;
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return new File("plugins");
    }

    @Override
    public BungeeScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public void broadcast(String message) {
        // Only printed once; no player receives it, where BungeeCord sends it to every player and
        // to the console.
        print("broadcast", message);
    }

    @Override
    public void broadcast(BaseComponent... message) {
        print("broadcast", text(message));
    }

    @Override
    public void broadcast(BaseComponent message) {
        print("broadcast", text(message));
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return Collections.emptySet();
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException("not in the stand-in");
    }
}
