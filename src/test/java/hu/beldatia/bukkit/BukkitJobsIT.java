/*
 * Integration tests that start a Bukkit server which loads the built plugin jar from plugins/ and
 * talks to the local shop started by HostTestSupport. Each test prepares shop files or purchases,
 * starts the server with a key, and where purchases matter fires the plugin's settings event,
 * which sets the purchase interval to one second so polling happens within the test's waits.
 * Assertions poll the shop's request log, console and player messages, files in the data folder,
 * and the plugin's static stores, reached by reflection. The server must be started before any
 * reflective helper is used, because those helpers resolve classes through the plugin's class
 * loader.
 */
package hu.beldatia.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.BukkitServer;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Start, version guard, settings, blacklist, update, products and purchases: BukkitMain as the stand-in server loads it from plugins/, with the shop stand-in. */
class BukkitJobsIT extends BukkitTestBase {

    @Test
    void enableCreatesTheFilesStartsTheTimersAndRegistersTheCommands() throws Exception {
        // Enable has to write all five data files before the first check below, since they are
        // checked at once with no wait.
        startServer(KEY);
        for (String name : List.of("config.yml", "callback.yml", "version.yml", "signs.yml", "menu.yml")) {
            assertTrue(new File(dataFolder, name).isFile(), name);
        }
        // Each await only proves that a request was made at least once; the three startup requests
        // may arrive in any order.
        await("licence check", () -> requested("/get_settings.php"));
        await("blacklist check", () -> requested("/blacklist.xml"));
        await("products", () -> requested("/get_items.php"));
        console("minemarket info");
        // The colour code is part of the expected text, so the version must follow it exactly.
        assertTrue(consoleGot("Plugin verzió: " + ChatColor.AQUA + "2.9"));
        assertTrue(server.getCommandMap().containsKey("bolt"));
    }

    @Test
    void anotherDescriptorVersionDisablesThePlugin() throws Exception {
        // Only the packaged descriptor is changed to 3.0; version.yml is then expected to hold
        // 2.9, so the guard sees a mismatch.
        String descriptor = read(new File("src/main/resources/plugin.yml")).replace("version: '2.9'", "version: '3.0'");
        writeJar(PLUGIN_JAR, new File(plugins, PLUGIN_JAR.getName()), Map.of("plugin.yml", descriptor));
        // A stale version.yml checks that the guard rewrites it to 2.9 even on the path that
        // disables the plugin.
        write(new File(dataFolder, "version.yml"), "Plugin-version: 1.0\n");
        startServer(KEY);
        assertTrue(consoleGot(ChatColor.RED + "Helytelen plugin verzió"));
        assertFalse(plugin.isEnabled());
        assertTrue(read(new File(dataFolder, "version.yml")).contains("Plugin-version: 2.9"));
        // The main command is missing, so disabling happened before commands were registered.
        assertFalse(server.getCommandMap().containsKey("minemarket"));
    }

    @Test
    void settingsChangeOnlyBehindTheLicenceCheck() throws Exception {
        startServer(KEY);
        // Waiting for the three products first lets the startup fetches settle; the licence check
        // is then matched with the exact key in the query.
        await("products", () -> productCount() == 3);
        await("licence check", () -> requested("/get_settings.php?do=" + KEY));
        // After the check's reply has had time to arrive, the settings still hold the defaults
        // (UNKNOWN, 60 and an empty credit name); only the event below may change them.
        Thread.sleep(300);
        assertEquals("UNKNOWN", settings("getLicenseType").toString());
        assertEquals(60, settings("getPurchaseCheckInterval"));
        assertEquals("", settings("getCreditName"));
        // An op player writes a priced sign before the change, so its last line shows whether
        // existing signs are refreshed with the new credit name.
        Block sign = writeSign(join("Admin", true), 0, "[MM]=10", "", "", "");

        // The licence ordinal "2" is expected to map to PRO, with a one-second purchase interval
        // and a new credit name.
        settingsFromShop("2", 1, "Gyémánt");
        assertEquals("PRO", settings("getLicenseType").toString());
        assertEquals(1, settings("getPurchaseCheckInterval"));
        assertEquals("Gyémánt", settings("getCreditName"));
        assertTrue(line(sign, 3).endsWith("Gyémánt"));
        // A second purchase request arriving within the await can only come from a timer restarted
        // at one second, not the former 60.
        await("purchase timer restarted at 1 s", () -> requestCount("/get_purchase.php") >= 2);
    }

    @Test
    void blacklistedVersionStopsFetchingPurchases() throws Exception {
        // The list includes 2.9, the version this jar reports, so the plugin must flag itself.
        writeShopFile("blacklist.xml", "<blacklist><version>1.0</version><version>2.9</version></blacklist>");
        startServer(KEY);
        await("blacklist warning", () -> logged("A plugin ezen verziója nem engedélyezett"));
        settingsFromShop("0", 1, "");
        // Even with a one-second interval, 2.5 s with no purchase request shows fetching is
        // stopped, not just late.
        Thread.sleep(2500);
        assertEquals(0, requestCount("/get_purchase.php"));
    }

    @Test
    void newerVersionIsDownloadedIntoTheUpdateFolderOverTlsAlone() throws Exception {
        // The first manifest offers 3.0 over plain http; it must be refused and no update folder
        // created.
        writeShopFile("update/universal.xml", manifest("http"));
        startServer(KEY);
        await("plain link refused", () -> logged("a link nem HTTPS"));
        assertFalse(new File(plugins, "update").exists());

        writeShopFile("update/universal.xml", manifest("https"));
        get(create(loader(), "hu.beldatia.bukkit.managers.UpdateManager"), "checkUpdate");
        // The downloaded jar must match the shop's copy, and no /update/ request may have gone
        // over plain HTTP.
        assertEquals(read(new File(shopData, "update/MineMarket-Universal.jar")), read(new File(plugins, "update/MineMarket-Universal.jar")));
        assertFalse(sentInPlain("/update/"));
    }

    private static String manifest(String scheme) {
        // Both manifests offer 3.0 to every installed version and differ only in the link's
        // scheme.
        return "<update><version>3.0</version><link>" + scheme + "://market.example/update/MineMarket-Universal.jar</link>"
                + "<auto_update_from>all</auto_update_from></update>";
    }

    @Test
    void sameVersionFindsNoUpdate() throws Exception {
        startServer(KEY);
        // The shop's default manifest yields the not-found log line and no update folder.
        await("update check", () -> logged("Frissítés nem található"));
        assertFalse(new File(plugins, "update").exists());
    }

    @Test
    void productsAreFetchedAtStartAndAgainWhenTheShopChanges() throws Exception {
        startServer(KEY);
        await("products", () -> productCount() == 3);
        // Categories are keyed by their string ids; each gui_id name in the shop data must resolve
        // to the matching Material.
        Map<?, ?> categories = (Map<?, ?>) callStatic(loader(), "hu.beldatia.common.DataStore", "getCategories");
        assertEquals(Material.DIAMOND, get(categories.get("1"), "getGuiMaterial"));
        assertEquals(Material.CHEST, get(categories.get("2"), "getGuiMaterial"));
        assertEquals(Material.GOLD_INGOT, get(callStatic(loader(), "hu.beldatia.common.DataStore", "getProduct", 10), "getGuiMaterial"));
        // The categories menu holds one item per category, so two at start.
        await("categories menu", () -> menuItems() == 2);

        settingsFromShop("0", 1, "");
        // The shop files are changed only after purchase polling has started at one second, and
        // after a short settle.
        await("first purchase fetch", () -> requested("/get_purchase.php"));
        Thread.sleep(300);
        writeShopFile("categories.xml", read(new File(shopData, "categories.xml")).replace("</categories>",
                "<category><id>3</id><name>Egyéb</name><url>http://shop.example/kategoria/3</url><gui_id>BOOK</gui_id><sort>3</sort></category></categories>"));
        writeShopFile("items.xml", read(new File(shopData, "items.xml")).replace("</items>",
                "<item><id>30</id><name>Könyv</name><category>3</category><url>http://shop.example/termek/30</url><gui_id>BOOK</gui_id><price>5</price><sort>1</sort></item></items>"));
        // The last-modified time of items.xml is moved 5 s ahead so the shop shows the edit as a
        // change; category 3 and item 30 raise the counts to 4 products and 3 menu items.
        new File(shopData, "items.xml").setLastModified(System.currentTimeMillis() + 5000);
        await("products fetched again", () -> productCount() == 4);
        await("categories menu rebuilt", () -> menuItems() == 3);
        // Neither product endpoint may have been reached over plain HTTP.
        assertFalse(sentInPlain("/get_categories.php") || sentInPlain("/get_items.php"));
    }

    /**
     * Counts the filled slots of the categories menu, giving 0 while the menu has not been built
     * yet and is null.
     */
    private long menuItems() throws Exception {
        Inventory menu = (Inventory) callStatic(loader(), "hu.beldatia.bukkit.managers.GUIManager", "getCategoriesGui");
        return menu == null ? 0 : Arrays.stream(menu.getContents()).filter(Objects::nonNull).count();
    }

    @Test
    void purchasesAreDeliveredWhenTheirChecksPass() throws Exception {
        // By the assertions below, 201 runs at the console straight away, 202 and 203 wait for
        // Alex to join, 203 also needs free inventory slots, and 202's output reaches Alex.
        writePurchases(purchase("201", "Steve", "say Konzol vásárlás", false, 0, 0),
                purchase("202", "Alex", "minemarket info", true, 0, 1),
                purchase("203", "Alex", "say Alex csomagja", true, 2, 0));
        startServer(KEY);
        settingsFromShop("0", 1, "");
        await("console purchase delivered", () -> delivered("201"));
        assertTrue(consoleGot("[CONSOLE] Konzol vásárlás"));
        assertFalse(delivered("202"));
        assertFalse(delivered("203"));

        Player alex = join("Alex", false);
        // Slots 0 to 35 are filled with dirt so 203 fails its free-slot check while 202 is still
        // delivered.
        for (int slot = 0; slot < 36; slot++) {
            alex.getInventory().setItem(slot, new ItemStack(Material.DIRT));
        }
        await("player purchase delivered", () -> delivered("202"));
        assertTrue(got(alex, "Plugin verzió"));
        await("told to free slots", () -> got(alex, "Szabadíts fel helyet"));
        assertFalse(delivered("203"));
        // Emptying the inventory lets a later poll deliver 203.
        alex.getInventory().clear();
        await("purchase with free slots delivered", () -> delivered("203"));

        // After more polls, the console line seen exactly once shows that a delivered purchase is
        // not run again.
        Thread.sleep(1500);
        assertEquals(1, server.getConsoleSender().getMessages().stream().filter(m -> m.contains("Konzol vásárlás")).count());
        String fileLog = read(new File(dataFolder, "log.txt"));
        // Splitting on the marker gives one piece more than its count: three executed commands
        // give four pieces, so 3.
        assertEquals(3, fileLog.split("Parancs végrehajtva: ").length - 1);
        assertTrue(fileLog.contains("Parancs végrehajtva: say Alex csomagja"));
        assertFalse(sentInPlain("/get_purchase.php") || sentInPlain("/set_purchase.php"));
    }

    @Test
    void cancelledPurchaseEventRunsNothing() throws Exception {
        // The jar holds only a descriptor naming TestPlugin as PurchaseBlocker, which cancels
        // every purchase-processing event.
        writeJar(null, new File(plugins, "A-Blocker.jar"), Map.of("plugin.yml", TestPlugin.descriptor("PurchaseBlocker")));
        writePurchases(purchase("211", "Steve", "say Nem futhat", false, 0, 0));
        startServer(KEY);
        settingsFromShop("0", 1, "");
        // Two fetches mean the purchase was seen at least once, so the missing console line and
        // delivery come from the cancel.
        await("purchase fetched twice", () -> requestCount("/get_purchase.php") >= 2);
        assertFalse(consoleGot("Nem futhat"));
        assertFalse(delivered("211"));
    }

    @Test
    void failedCallbacksAreCachedAndResentAfterARestartInsteadOfRunningAgain() throws Exception {
        // ShopSwitch gives the server the shopdown command the purchases below run.
        writeJar(null, new File(plugins, "A-Switch.jar"), Map.of("plugin.yml", TestPlugin.descriptor("ShopSwitch")));
        writePurchases(purchase("301", "Steve", "shopdown", false, 0, 0), purchase("302", "Steve", "shopdown", false, 0, 0),
                purchase("303", "Steve", "shopdown", false, 0, 0), purchase("304", "Steve", "shopdown", false, 0, 0));
        AtomicInteger runs = new AtomicInteger();
        TestPlugin.onShopDown = () -> {
            // The first run stops the shop, so the callbacks for all four purchases, fetched
            // together, fail and must be kept in callback.yml.
            if (runs.incrementAndGet() == 1) {
                shop.stop();
            }
        };
        startServer(KEY);
        settingsFromShop("0", 1, "");
        File callbacks = new File(dataFolder, "callback.yml");
        await("callbacks cached", () -> Set.of("301", "302", "303", "304").equals(cachedIds(callbacks)));
        assertFalse(delivered("301"));

        // The restart brings back the shop with its data, then a new server whose DataStore must
        // already hold the four ids read from the file at enable.
        BukkitServer.stop(server);
        restartShop();
        startServer(KEY);
        assertEquals(Set.of("301", "302", "303", "304"), Set.copyOf((List<?>) callStatic(loader(), "hu.beldatia.common.DataStore", "getCallbackIDs")));
        settingsFromShop("0", 1, "");
        await("callbacks re-sent", () -> delivered("301") && delivered("302") && delivered("303") && delivered("304"));
        await("cache emptied", () -> Set.of().equals(cachedIds(callbacks)));
        // Every callback now reaches the shop and the cache empties, while the run count stays at
        // 4: resending does not run the commands again.
        assertEquals(4, runs.get());
    }

    @Test
    void withoutAKeyOrWithAWrongOneNothingRuns() throws Exception {
        // With no key, not even the settings event leads to a purchase request within 2.5 s.
        startServer(null);
        settingsFromShop("0", 1, "");
        Thread.sleep(2500);
        assertEquals(0, requestCount("/get_purchase.php"));
        // The first server is stopped here because stopAll only stops the last one started.
        BukkitServer.stop(server);

        // A 40-character key other than KEY is accepted locally, but the shop answers with error
        // code 1 and the default purchase 101 is not run.
        startServer("0".repeat(40));
        settingsFromShop("0", 1, "");
        await("purchases asked with the wrong key", () -> requestCount("/get_purchase.php") >= 2);
        assertTrue(logged("hibakód: 1"));
        assertFalse(consoleGot("Steve megvette"));
        assertFalse(delivered("101"));
    }
}
