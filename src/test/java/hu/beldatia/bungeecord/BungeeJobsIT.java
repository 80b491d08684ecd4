/*
 * Integration tests that start a BungeeCord proxy which loads the built plugin jar through its own
 * plugin manager, against the local shop from HostTestSupport and a capture on the BungeeCord
 * logger. They cover startup, the version guard, settings, the blacklist, purchases, callbacks,
 * console commands and updates. As in the Bukkit tests, purchases need the settings event to set a
 * one-second interval, and plugin classes are reached by name through the plugin's class loader
 * after startProxy. Here player purchases wait until the player joins the proxy, and an update is
 * written over the jar itself when the plugin is disabled.
 */
package hu.beldatia.bungeecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.beldatia.HostTestSupport;

import host.BungeeProxy;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Event;
import net.md_5.bungee.api.plugin.Plugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start, version guard, settings, blacklist, purchases, callbacks, commands and update: BungeeMain as the stand-in proxy loads it through BungeeCord's own PluginManager. */
class BungeeJobsIT extends HostTestSupport {
    /**
     * The logger captured in setup and released in teardown; log checks in the tests read what was
     * written to it.
     */
    private static final Logger PROXY_LOG = Logger.getLogger("BungeeCord");
    @TempDir
    File dir;
    private File plugins;
    private File dataFolder;
    private BungeeProxy proxy;
    private Plugin plugin;

    @BeforeEach
    void startShopAndLog() throws Exception {
        startShop(new File(dir, "shop"));
        captureLog(PROXY_LOG);
        plugins = new File(dir, "plugins");
        dataFolder = new File(plugins, "MineMarket-Universal");
    }

    @AfterEach
    void stopAll() {
        if (proxy != null) {
            proxy.stop();
        }
        stopShopAndLog(PROXY_LOG);
    }

    /** Starts a proxy (each test its own: the proxy instance is reset) with the plugin and, when given, the key. */
    private void startProxy(String key) throws Exception {
        installPlugin(plugins, key);
        // ProxyServer keeps a static instance that a new proxy sets on start; clearing it lets a
        // second proxy start in the same JVM.
        Field instance = ProxyServer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        proxy = BungeeProxy.start(plugins);
        plugin = proxy.getPluginManager().getPlugin("MineMarket-Universal");
    }

    private void console(String command) {
        // The command runs on the calling thread and is not passed to a scheduler.
        proxy.getPluginManager().dispatchCommand(proxy.getConsole(), command);
    }

    private boolean consoleGot(String text) {
        return proxy.getConsole().getMessages().stream().anyMatch(line -> line.contains(text));
    }

    private void settingsFromShop(String license, int interval, String creditName) throws Exception {
        // The event class is loaded through the plugin's class loader and built with the licence
        // ordinal, interval and credit name.
        proxy.getPluginManager().callEvent((Event) create(plugin.getClass().getClassLoader(),
                "hu.beldatia.bungeecord.events.MineMarketSettingsUpdatedEvent", license, interval, creditName));
    }

    private Object settings(String getter) throws Exception {
        return callStatic(plugin.getClass().getClassLoader(), "hu.beldatia.bungeecord.Settings", getter);
    }

    @Test
    void enableCreatesTheFilesRegistersTheCommandAndStartsTheTimers() throws Exception {
        startProxy(KEY);
        for (String name : List.of("config.yml", "callback.yml", "version.yml")) {
            assertTrue(new File(dataFolder, name).isFile(), name);
        }
        // Commands are registered as entries keyed by name, and the proxy command has its own
        // name.
        assertTrue(proxy.getPluginManager().getCommands().stream().anyMatch(command -> command.getKey().equals("gminemarket")));
        await("licence check", () -> requested("/get_settings.php?do=" + KEY));
        await("blacklist check", () -> requested("/blacklist.xml"));
        // The metrics line reports one licence of type UNKNOWN before any settings event.
        await("metrics", () -> logged("Metrics [License] UNKNOWN: 1"));
    }

    @Test
    void versionYmlKeepsThePluginVersionAndAnotherDescriptorVersionIsWarned() throws Exception {
        // Unlike the Bukkit test, the mismatch is checked only for the warning and the rewritten
        // version.yml, not for disabling.
        String descriptor = read(new File("src/main/resources/bungee.yml")).replace("version: '2.9'", "version: '3.0'");
        writeJar(PLUGIN_JAR, new File(plugins, PLUGIN_JAR.getName()), Map.of("bungee.yml", descriptor));
        write(new File(dataFolder, "version.yml"), "Plugin-version: 1.0\n");
        startProxy(KEY);
        assertTrue(consoleGot(ChatColor.RED + "Helytelen plugin verzió"));
        assertTrue(read(new File(dataFolder, "version.yml")).contains("Plugin-version: 2.9"));
    }

    @Test
    void settingsChangeOnlyBehindTheLicenceCheck() throws Exception {
        startProxy(KEY);
        await("licence check", () -> requested("/get_settings.php"));
        Thread.sleep(300);
        assertEquals("UNKNOWN", settings("getLicenseType").toString());
        assertEquals(60, settings("getPurchaseCheckInterval"));
        assertEquals("", settings("getCreditName"));
        settingsFromShop("2", 1, "Kredit");
        assertEquals("PRO", settings("getLicenseType").toString());
        assertEquals(1, settings("getPurchaseCheckInterval"));
        assertEquals("Kredit", settings("getCreditName"));
        await("purchase timer restarted at 1 s", () -> requestCount("/get_purchase.php") >= 2);
    }

    @Test
    void blacklistedVersionStopsFetchingPurchases() throws Exception {
        // The list includes 2.9, the version this jar reports.
        writeShopFile("blacklist.xml", "<blacklist><version>2.9</version><version>3.1</version></blacklist>");
        startProxy(KEY);
        await("blacklist warning", () -> logged("A plugin ezen verziója nem engedélyezett"));
        settingsFromShop("0", 1, "");
        Thread.sleep(2500);
        assertEquals(0, requestCount("/get_purchase.php"));
    }

    @Test
    void consolePurchasesRunOnTheProxyAndPlayerOnesWaitForThePlayer() throws Exception {
        // By the assertions below, 501 alerts at once; 502 and 503 wait for Alex, and 503's output
        // goes to Alex rather than the console.
        writePurchases(purchase("501", "Steve", "alert Steve megvette", false, 0, 0),
                purchase("502", "Alex", "alert Alex csomagja", true, 0, 0),
                purchase("503", "Alex", "gminemarket info", false, 0, 1));
        startProxy(KEY);
        settingsFromShop("0", 1, "");
        await("console purchase delivered", () -> delivered("501"));
        assertTrue(consoleGot("[Alert] Steve megvette"));
        // Three fetches with Alex absent show that player purchases are held back, not dropped or
        // run at the console.
        await("fetched again", () -> requestCount("/get_purchase.php") >= 3);
        assertFalse(delivered("502"));
        assertFalse(delivered("503"));
        assertFalse(consoleGot("Alex csomagja"));

        BungeeProxy.Player alex = proxy.join("Alex");
        await("player purchases delivered", () -> delivered("502") && delivered("503"));
        long fetches = requestCount("/get_purchase.php");
        // Two more fetches after delivery; each message then counted exactly once shows nothing
        // ran twice.
        await("fetched again", () -> requestCount("/get_purchase.php") >= fetches + 2);
        assertEquals(1, alex.getMessages().stream().filter(m -> m.contains("Plugin verzió")).count());
        assertFalse(consoleGot("Plugin verzió"));
        assertEquals(1, proxy.getConsole().getMessages().stream().filter(m -> m.contains("Alex csomagja")).count());
        assertEquals(1, proxy.getConsole().getMessages().stream().filter(m -> m.contains("Steve megvette")).count());
        String fileLog = read(new File(dataFolder, "log.txt"));
        assertTrue(fileLog.contains("Parancs végrehajtva: alert Steve megvette"));
        assertTrue(fileLog.contains("Parancs végrehajtva: alert Alex csomagja"));
        assertTrue(fileLog.contains("Parancs végrehajtva: gminemarket info"));
        assertFalse(sentInPlain("/get_purchase.php") || sentInPlain("/set_purchase.php"));
    }

    @Test
    void withoutAKeyOrWithAWrongOneNothingRuns() throws Exception {
        startProxy(null);
        settingsFromShop("0", 1, "");
        Thread.sleep(2500);
        assertEquals(0, requestCount("/get_purchase.php"));
        proxy.stop();

        startProxy("0".repeat(40));
        settingsFromShop("0", 1, "");
        await("purchases asked with the wrong key", () -> requestCount("/get_purchase.php") >= 2);
        assertTrue(logged("hibakód: 1"));
        assertFalse(delivered("101"));
    }

    @Test
    void failedCallbacksAreCachedAndResentAfterARestartInsteadOfRunningAgain() throws Exception {
        writePurchases(purchase("601", "Steve", "shopdown", false, 0, 0), purchase("602", "Steve", "shopdown", false, 0, 0),
                purchase("603", "Steve", "shopdown", false, 0, 0), purchase("604", "Steve", "shopdown", false, 0, 0));
        AtomicInteger runs = new AtomicInteger();
        // The proxy lets the test register a command for the plugin itself, so no helper jar is
        // needed; the first run stops the shop.
        Command shopDown = new Command("shopdown") {
            @Override
            public void execute(CommandSender sender, String[] args) {
                if (runs.incrementAndGet() == 1) {
                    shop.stop();
                }
            }
        };
        startProxy(KEY);
        proxy.getPluginManager().registerCommand(plugin, shopDown);
        settingsFromShop("0", 1, "");
        File callbacks = new File(dataFolder, "callback.yml");
        // All four callbacks fail against the stopped shop and are kept in callback.yml.
        await("callbacks cached", () -> Set.of("601", "602", "603", "604").equals(cachedIds(callbacks)));
        assertFalse(delivered("601"));

        proxy.stop();
        restartShop();
        // The new proxy comes up with the four cached ids loaded, but not with the command, which
        // is registered again.
        startProxy(KEY);
        assertEquals(Set.of("601", "602", "603", "604"), Set.copyOf((List<?>) callStatic(plugin.getClass().getClassLoader(), "hu.beldatia.common.DataStore", "getCallbackIDs")));
        proxy.getPluginManager().registerCommand(plugin, shopDown);
        settingsFromShop("0", 1, "");
        await("callbacks re-sent", () -> delivered("601") && delivered("602") && delivered("603") && delivered("604"));
        await("cache emptied", () -> Set.of().equals(cachedIds(callbacks)));
        // A count of 4 shows that resending the callbacks did not run any command again.
        assertEquals(4, runs.get());
    }

    @Test
    void adminCommandsAnswerAtTheConsole() throws Exception {
        // The start key is a 40-character one other than KEY, so secret-key can be seen replacing
        // it.
        startProxy("0".repeat(40));
        console("gminemarket");
        assertTrue(consoleGot("| MineMarket - segítség |"));
        console("gminemarket info");
        assertTrue(consoleGot("Plugin verzió: " + ChatColor.AQUA + "2.9"));
        console("gminemarket secret-key");
        assertTrue(consoleGot("Jelenlegi titkos kulcs: " + ChatColor.AQUA + "0".repeat(40)));
        // A key that is too short is refused.
        console("gminemarket secret-key rovid");
        assertTrue(consoleGot("Helytelen titkos kulcs"));
        console("gminemarket secret-key " + KEY);
        assertTrue(read(new File(dataFolder, "config.yml")).contains(KEY));
        // A non-boolean value is refused; "false" is accepted, shown as switched off, and saved to
        // config.yml.
        console("gminemarket debug igen");
        assertTrue(consoleGot("Helytelen érték"));
        console("gminemarket debug false");
        console("gminemarket debug");
        assertTrue(consoleGot("kikapcsolva"));
        assertTrue(read(new File(dataFolder, "config.yml")).contains("Debug-mode: false"));

        console("gminemarket report");
        // The report is written in the background, so the test waits for the completion message
        // before reading the first report file.
        await("report written", () -> consoleGot("Diagnosztika generálás befejezve"));
        String report = read(new File(dataFolder, "reports/report0.txt"));
        assertTrue(report.contains("Server IP and Port: 0.0.0.0:25577"));
        assertTrue(report.contains("Plugin list: MineMarket-Universal"));
    }

    @Test
    void newerVersionIsDownloadedBesideTheJarWhenDisabled() throws Exception {
        writeShopFile("update/universal.xml", "<update><version>3.0</version><link>https://market.example/update/MineMarket-Universal.jar</link>"
                + "<auto_update_from>2.9</auto_update_from></update>");
        startProxy(KEY);
        // Stopping the proxy disables the plugin, which writes the 3.0 jar over its own file;
        // proxy is set to null so teardown does not stop it twice.
        proxy.stop();
        proxy = null;
        assertEquals(read(new File(shopData, "update/MineMarket-Universal.jar")), read(new File(plugins, "MineMarket-Universal.jar")));
        assertFalse(sentInPlain("/update/"));
    }
}
