// Stand-in for the BungeeCord proxy (only its API is served): the called members work (logger, plugin
// manager, scheduler, console, config with one listener, plugins folder, version, the players who joined
// and have not left), the others do nothing. A player stands in for ProxiedPlayer: its name, the messages
// it is sent (kept) and the permissions set for it; its other members answer empty values.
// Its main loads plugins/ through BungeeCord's own PluginManager, reads console commands from standard
// input and ends on "end", disabling the plugins. "alert" (alias "say") is the proxy's own command.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

public class BungeeProxy extends ProxyServer {
    private final Logger logger = Logger.getLogger("BungeeCord");
    private final File pluginsFolder;
    private final PluginManager pluginManager;
    private final BungeeScheduler scheduler = new BungeeScheduler();
    private final Console console = new Console();
    private final Map<String, Player> players = new ConcurrentHashMap<String, Player>();
    private final ProxyConfig config = (ProxyConfig) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ProxyConfig.class}, (proxy, method, args) -> defaultAnswer(method.getName(), method.getReturnType()));

    public BungeeProxy(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        pluginManager = new PluginManager(this);
        // Unlike BungeeCord's alert command, which broadcasts to every player, this one only
        // prints to the console.
        pluginManager.registerCommand(null, new Command("alert", null, "say") {
            @Override
            public void execute(CommandSender sender, String[] args) {
                console.sendMessage("[Alert] " + String.join(" ", args));
            }
        });
    }

    /** The config's one listener; a stand-in config answers the rest with empty values. */
    private static Object defaultAnswer(String method, Class<?> type) {
        if (method.equals("getListeners")) {
            // The listener list is fixed here, whereas BungeeCord builds it from its config.yml.
            return Collections.singletonList(new ListenerInfo(new InetSocketAddress("0.0.0.0", 25577), "MineMarket proxy", 100, 60,
                    Collections.singletonList("lobby"), false, Collections.<String, String>emptyMap(), "GLOBAL_PING", false, false, 25577, false));
        }
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class) {
            return 0;
        }
        return Collection.class.isAssignableFrom(type) ? Collections.emptyList() : Map.class.isAssignableFrom(type) ? Collections.emptyMap() : null;
    }

    public static void main(String[] args) throws Exception {
        BungeeProxy proxy = start(new File("plugins"));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("end")) {
            if (!line.trim().isEmpty() && !proxy.getPluginManager().dispatchCommand(proxy.getConsole(), line.trim())) {
                proxy.getConsole().sendMessage(ChatColor.RED + "Command not found");
            }
        }
        proxy.stop();
    }

    /** Becomes the proxy instance, then detects, loads and enables the plugins of the folder. */
    public static BungeeProxy start(File pluginsFolder) {
        BungeeProxy proxy = new BungeeProxy(pluginsFolder);
        ProxyServer.setInstance(proxy);
        proxy.pluginManager.detectPlugins(pluginsFolder);
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        return proxy;
    }

    /** A player joins the proxy. @return the player, whose messages can be read */
    public Player join(String name) {
        Player player = new Player(name);
        players.put(name.toLowerCase(Locale.ROOT), player);
        return player;
    }

    /** A player leaves the proxy. */
    public void quit(Player player) {
        players.remove(player.name.toLowerCase(Locale.ROOT));
    }

    /** Disables the plugins and drops their tasks, listeners and commands. */
    @Override
    public void stop() {
        // Only the plugins are disabled, unlike BungeeCord, which also disconnects players, closes
        // its listeners and ends the JVM.
        for (Plugin plugin : pluginManager.getPlugins()) {
            try {
                plugin.onDisable();
            } catch (Throwable ex) {
                logger.log(Level.SEVERE, "Exception disabling plugin " + plugin.getDescription().getName(), ex);
            }
            scheduler.cancel(plugin);
            pluginManager.unregisterListeners(plugin);
            pluginManager.unregisterCommands(plugin);
        }
        scheduler.shutdown();
    }

    @Override
    public void stop(String reason) {
        // The reason is ignored here, whereas BungeeCord uses it to kick the connected players.
        stop();
    }

    @Override
    public String getName() {
        return "BungeeCord";
    }

    @Override
    public String getVersion() {
        return "stand-in proxy (BungeeCord API 1.21-R0.4)";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BungeeScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Console getConsole() {
        return console;
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return Collections.emptyList();
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // The key comes back unchanged, whereas BungeeCord looks it up in its message bundle and
        // formats the arguments into it.
        return name;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return players.values().stream().map(player -> player.proxied).collect(Collectors.toList());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        return player == null ? null : player.proxied;
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        // Always null here, whereas BungeeCord finds the connected player with that UUID.
        return null;
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        ProxiedPlayer exact = getPlayer(partialName);
        return exact != null ? Collections.singletonList(exact) : getPlayers().stream()
                .filter(player -> player.getName().toLowerCase(Locale.ROOT).startsWith(partialName.toLowerCase(Locale.ROOT))).collect(Collectors.toList());
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        // Empty here, whereas BungeeCord returns the servers from its configuration.
        return Collections.emptyMap();
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return null;
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        return null;
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        return null;
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
    }

    /**
     * The channel is dropped here, whereas BungeeCord records it so that `getChannels` lists it.
     */
    @Override
    public void registerChannel(String channel) {
    }

    @Override
    public void unregisterChannel(String channel) {
    }

    @Override
    public Collection<String> getChannels() {
        return Collections.emptyList();
    }

    @Override
    public String getGameVersion() {
        return "1.21";
    }

    @Override
    public int getProtocolVersion() {
        // Zero here, whereas BungeeCord reports a real protocol number.
        return 0;
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        return null;
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        return null;
    }

    @Override
    public void broadcast(String message) {
        // The message goes only to the console, whereas BungeeCord also sends it to every
        // connected player.
        console.sendMessage(message);
    }

    @Override
    public void broadcast(BaseComponent... message) {
        console.sendMessage(message);
    }

    @Override
    public void broadcast(BaseComponent message) {
        console.sendMessage(message);
    }

    @Override
    public Title createTitle() {
        // Null here, whereas BungeeCord returns a new, empty `Title`.
        return null;
    }

    @Override
    public Unsafe unsafe() {
        return null;
    }

    /** The proxy's console: prints what it is sent (colours stripped) and keeps it; it has every permission. */
    public static class Console implements CommandSender {
        private final List<String> messages = new CopyOnWriteArrayList<String>();

        public List<String> getMessages() {
            return messages;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            messages.add(message);
            System.out.println(ChatColor.stripColor(message));
        }

        @Override
        public void sendMessages(String... messages) {
            for (String message : messages) {
                sendMessage(message);
            }
        }

        @Override
        public void sendMessage(BaseComponent... message) {
            sendMessage(BaseComponent.toLegacyText(message));
        }

        @Override
        public void sendMessage(BaseComponent message) {
            sendMessage(message.toLegacyText());
        }

        @Override
        public Collection<String> getGroups() {
            return Collections.emptyList();
        }

        @Override
        public void addGroups(String... groups) {
        }

        @Override
        public void removeGroups(String... groups) {
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void setPermission(String permission, boolean value) {
        }

        @Override
        public Collection<String> getPermissions() {
            return Collections.emptyList();
        }
    }

    /** A player on the proxy; the plugin sees it as a ProxiedPlayer. */
    public static class Player implements java.lang.reflect.InvocationHandler {
        private final String name;
        private final List<String> messages = new CopyOnWriteArrayList<String>();
        private final Map<String, Boolean> permissions = new ConcurrentHashMap<String, Boolean>();
        private final ProxiedPlayer proxied = (ProxiedPlayer) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ProxiedPlayer.class}, this);

        private Player(String name) {
            this.name = name;
        }

        /** @return what the player was sent so far (colours kept) */
        public List<String> getMessages() {
            return messages;
        }

        @Override
        public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) {
            switch (method.getName()) {
                case "getName":
                case "toString":
                    return name;
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "sendMessage":
                    Object message = args[args.length - 1];
                    messages.add(message instanceof String ? (String) message : message instanceof BaseComponent
                            ? ((BaseComponent) message).toLegacyText() : BaseComponent.toLegacyText((BaseComponent[]) message));
                    return null;
                case "hasPermission":
                    return permissions.getOrDefault(args[0], false);
                case "setPermission":
                    permissions.put((String) args[0], (Boolean) args[1]);
                    return null;
                default:
                    return defaultAnswer(method.getName(), method.getReturnType());
            }
        }
    }
}
