/*
 * Per-test setup for the Bukkit integration tests: each test gets a temporary folder with a shop
 * served from shop/, a capture on the Minecraft logger, and then a server that loads the plugin
 * jar from plugins/. The helpers run commands, events and joins on the server thread through its
 * scheduler, and reach the plugin's own classes by name through the plugin's class loader. They
 * need startServer to have set server and plugin first.
 */
package hu.beldatia.bukkit;

import hu.beldatia.HostTestSupport;

import host.BukkitServer;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** A stand-in server per test that loads the built jar from its plugins/ folder, with the shop stand-in. */
abstract class BukkitTestBase extends HostTestSupport {
    /**
     * The logger captured in setup and released in teardown; log checks in the tests read what was
     * written to it.
     */
    protected static final Logger MINECRAFT = Logger.getLogger("Minecraft");
    @TempDir
    protected File dir;
    protected File plugins;
    protected File dataFolder;
    /**
     * Both stay null until startServer, and are replaced on each later call.
     */
    protected Server server;
    protected Plugin plugin;

    @BeforeEach
    void startShopAndLog() throws Exception {
        // The shop starts before any server, so the plugin's first requests at enable find it.
        startShop(new File(dir, "shop"));
        captureLog(MINECRAFT);
        plugins = new File(dir, "plugins");
        dataFolder = new File(plugins, "MineMarket-Universal");
    }

    @AfterEach
    void stopAll() throws Exception {
        // A test may fail before starting a server, so there may be nothing to stop.
        if (server != null) {
            BukkitServer.stop(server);
        }
        stopShopAndLog(MINECRAFT);
    }

    /** Starts the server with the plugin (and, when given, the key; see installPlugin). */
    protected void startServer(String key) throws Exception {
        // Starting a second time replaces these fields without stopping the first server; callers
        // have to stop it themselves.
        installPlugin(plugins, key);
        server = BukkitServer.start(plugins);
        plugin = server.getPluginManager().getPlugin("MineMarket-Universal");
    }

    protected ClassLoader loader() {
        // The plugin's classes live in its own loader, not the test's, so reflective lookups must
        // go through it.
        return plugin.getClass().getClassLoader();
    }

    protected <T> T sync(Callable<T> call) throws Exception {
        // Blocks until the call has run on the server thread and returns its result.
        return server.getScheduler().callOnServerThread(call);
    }

    protected void console(String command) throws Exception {
        sync(() -> server.dispatchCommand(server.getConsoleSender(), command));
    }

    protected void run(org.bukkit.command.CommandSender sender, String command) throws Exception {
        sync(() -> server.dispatchCommand(sender, command));
    }

    protected boolean consoleGot(String text) {
        // Matches a substring in any message sent so far, so earlier messages count too.
        return server.getConsoleSender().getMessages().stream().anyMatch(line -> line.contains(text));
    }

    protected static boolean got(Player player, String text) {
        return player.getMessages().stream().anyMatch(line -> line.contains(text));
    }

    protected void fire(Event event) throws Exception {
        sync(() -> {
            server.getPluginManager().callEvent(event);
            return null;
        });
    }

    /** Fires one of the plugin's own events, made by its class. */
    protected void firePluginEvent(String simpleName, Object... args) throws Exception {
        // The arguments go to the event class's constructor, found by reflection.
        fire((Event) create(loader(), "hu.beldatia.bukkit.events." + simpleName, args));
    }

    /** Behind the licence check: the settings the shop would send (licence ordinal, purchase interval, credit name). */
    protected void settingsFromShop(String license, int interval, String creditName) throws Exception {
        firePluginEvent("MineMarketSettingsUpdatedEvent", license, interval, creditName);
    }

    protected Object settings(String getter) throws Exception {
        return callStatic(loader(), "hu.beldatia.bukkit.Settings", getter);
    }

    protected int productCount() throws Exception {
        return ((java.util.Map<?, ?>) callStatic(loader(), "hu.beldatia.common.DataStore", "getProducts")).size();
    }

    protected Player join(String name, boolean op) throws Exception {
        // The join runs on the server thread; the returned player keeps the messages sent to it.
        Player player = new Player(name);
        player.setOp(op);
        sync(() -> {
            server.join(player);
            return null;
        });
        return player;
    }

    /** A player places a sign post on stone and writes the lines; @return the sign block */
    protected Block writeSign(Player player, int x, String... lines) throws Exception {
        Block block = server.getWorld("world").getBlockAt(x, 65, 0);
        // A stone block goes at y 64 under the sign post at y 65.
        server.getWorld("world").getBlockAt(x, 64, 0).setType(Material.STONE);
        block.setType(Material.SIGN_POST);
        // The event is fired first so the plugin's listener can rewrite the lines; those lines are
        // then stored on the block, so line() reads what the listener left.
        SignChangeEvent event = new SignChangeEvent(block, player, lines);
        fire(event);
        sync(() -> {
            // If the block did not become a sign, nothing is stored and line() would fail on the
            // cast.
            if (block.getState() instanceof Sign) {
                Sign sign = (Sign) block.getState();
                for (int i = 0; i < 4; i++) {
                    sign.setLine(i, event.getLine(i));
                }
                sign.update();
            }
            return null;
        });
        return block;
    }

    protected static String line(Block block, int index) {
        return ((Sign) block.getState()).getLine(index);
    }
}
