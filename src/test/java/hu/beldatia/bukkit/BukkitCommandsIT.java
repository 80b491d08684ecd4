/*
 * Integration tests that start a Bukkit server with the built plugin next to a local shop service
 * and drive it as the console, players and admins would. They cover help and info, the secret-key
 * and debug commands, reports, product icons, the shop menu, shop signs, AuthMe gating of
 * purchases and log rotation. Each test starts its own server, mostly with the shared key.
 * Asynchronous effects are waited for with await, and results are checked through chat lines, the
 * captured log, files in the data folder or the requests the shop received.
 */
package hu.beldatia.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.xephi.authme.api.API;

import host.BukkitServer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** Commands, menu, signs, AuthMe and the file log, run as players and admins run them. */
class BukkitCommandsIT extends BukkitTestBase {

    /**
     * Running the command without a sub-command prints the help; info shows 2.9, the version
     * DataStore hard-codes.
     */
    @Test
    void helpAndInfo() throws Exception {
        startServer(KEY);
        console("minemarket");
        assertTrue(consoleGot("| MineMarket - segítség |"));
        assertTrue(consoleGot("/minemarket save-itemstack <item-id>"));
        console("minemarket info");
        assertTrue(consoleGot("Plugin verzió: " + ChatColor.AQUA + "2.9"));
        assertTrue(consoleGot("support@shop.example"));
    }

    @Test
    void secretKeyIsShownSavedAndUsedOrRefused() throws Exception {
        // Starts with a key other than KEY, so the shown value and the later change can be told
        // apart.
        startServer("0".repeat(40));
        console("minemarket secret-key");
        assertTrue(consoleGot("Jelenlegi titkos kulcs: " + ChatColor.AQUA + "0".repeat(40)));
        // A value of the wrong length is rejected without being saved.
        console("minemarket secret-key tul-rovid");
        assertTrue(consoleGot("Helytelen titkos kulcs"));
        // A player joined with false lacks the rights and gets the refusal instead of a change.
        Player player = join("Steve", false);
        run(player, "minemarket secret-key " + KEY);
        assertTrue(got(player, "Nincs elegendő jogod"));

        // From the console the change is accepted and written to config.yml.
        console("minemarket secret-key " + KEY);
        assertTrue(consoleGot("Titkos kulcs módosítva"));
        assertTrue(read(new File(dataFolder, "config.yml")).contains(KEY));
        // A shop settings push is sent, and await is needed because polling runs asynchronously;
        // the request must carry the new key.
        settingsFromShop("0", 1, "");
        await("purchases asked with the new key", () -> requested("/get_purchase.php?do=" + KEY));
    }

    @Test
    void debugIsShownSwitchedAndSavedOrRefused() throws Exception {
        // Started with null as the key; the assertions that follow show that debug starts off.
        startServer(null);
        console("minemarket debug");
        assertTrue(consoleGot("kikapcsolva"));
        console("minemarket debug talan");
        assertTrue(consoleGot("Helytelen érték"));
        // The invalid value leaves debug off, so no [DEBUG] line has been logged.
        assertFalse(logged("[DEBUG]"));

        console("minemarket debug true");
        assertTrue(read(new File(dataFolder, "config.yml")).contains("Debug-mode: true"));
        console("minemarket debug");
        assertTrue(consoleGot("bekapcsolva"));
        settingsFromShop("0", 1, "");
        // With debug on and no key, the no-key message shows up as a [DEBUG] line, which proves
        // the switch took effect at run time and not only in the file.
        await("debug lines", () -> logged("[DEBUG] A vásárlások lekérése sikertelen, mert nincs titkos kulcs megadva"));
    }

    @Test
    void reportIsWrittenOnceAtATime() throws Exception {
        startServer(KEY);
        // Waits for the three products, so the report has shop data to list.
        await("products", () -> productCount() == 3);
        // Both commands run in the same synchronous call, so the second arrives while the first
        // report is still being written and gets the in-progress reply instead of starting
        // another.
        sync(() -> {
            server.dispatchCommand(server.getConsoleSender(), "minemarket report");
            return server.dispatchCommand(server.getConsoleSender(), "minemarket diagnostics");
        });
        assertTrue(consoleGot("Diagnosztika készítése folyamatban..."));
        await("report written", () -> consoleGot("Diagnosztika generálás befejezve"));
        String report = read(new File(dataFolder, "reports/report0.txt"));
        // The key is masked in the report, and the raw key must appear nowhere in it.
        assertTrue(report.contains("Secret key: ********"));
        assertFalse(report.contains(KEY));
        // Category and product names from the shop are listed in the report.
        assertTrue(report.contains("- Rangok: "));
        assertTrue(report.contains("- VIP rang: "));
        assertTrue(report.contains("Callbacks: "));

        console("minemarket report");
        // Report files are numbered, so the next one is report1.txt; the first one's completion is
        // recorded in log.txt.
        await("second report", () -> new File(dataFolder, "reports/report1.txt").isFile());
        assertTrue(read(new File(dataFolder, "log.txt")).contains("Diagnosztikai fájl generálás befejezve: report0.txt"));
    }

    @Test
    void itemInHandBecomesTheProductsIcon() throws Exception {
        startServer(KEY);
        await("products", () -> productCount() == 3);
        Player admin = join("Admin", true);
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = sword.getItemMeta();
        meta.setDisplayName("Különleges kard");
        sword.setItemMeta(meta);
        admin.setItemInHand(sword);
        // 999 is not a loaded product id, so nothing is saved.
        run(admin, "minemarket save-itemstack 999");
        assertTrue(got(admin, "Nincs ilyen ID-vel termék"));
        // Product 20 exists, so the held item, together with its display name, goes into menu.yml.
        run(admin, "minemarket save-itemstack 20");
        assertTrue(got(admin, "Item beállítva a következő ID-hez: 20"));
        assertTrue(read(new File(dataFolder, "menu.yml")).contains("Különleges kard"));

        // Restarting proves the icon is read back from menu.yml and not just kept in memory.
        BukkitServer.stop(server);
        startServer(KEY);
        await("products", () -> productCount() == 3);
        // Plugin classes come from the host's class loader, so the product is reached by
        // reflection, and get resolves getItemStack on the product's runtime class.
        ItemStack icon = (ItemStack) get(callStatic(loader(), "hu.beldatia.common.DataStore", "getProduct", 20), "getItemStack");
        assertEquals(Material.DIAMOND_SWORD, icon.getType());
        assertEquals("Különleges kard", icon.getItemMeta().getDisplayName());
        // After this settings push the menu opens, unlike in shopMenuIsClosedWithoutTheLicence.
        settingsFromShop("2", 60, "");
        Player player = join("Steve", false);
        run(player, "bolt");
        // Within the Fegyverek category the saved icon is the first item shown.
        clickItemNamed(player, "Fegyverek");
        ItemStack shown = player.getOpenInventory().getItem(0);
        assertEquals(Material.DIAMOND_SWORD, shown.getType());
        assertEquals("Különleges kard", shown.getItemMeta().getDisplayName());
    }

    @Test
    void shopMenuIsClosedWithoutTheLicence() throws Exception {
        // Without the settings push the other menu tests send, the menu command is refused and no
        // inventory opens.
        startServer(KEY);
        Player player = join("Steve", false);
        run(player, "bolt");
        assertTrue(got(player, "A bolt menü megnyitása nem engedélyezett"));
        assertNull(player.getOpenInventory());
    }

    @Test
    void shopMenuLeadsFromCategoriesToProducts() throws Exception {
        startServer(KEY);
        await("products", () -> productCount() == 3);
        // The third argument becomes the currency name shown later as "500 Kredit".
        settingsFromShop("2", 60, "Kredit");
        Player player = join("Steve", false);
        run(player, "bolt");
        Inventory categories = player.getOpenInventory();
        assertEquals("Kategóriák", categories.getName());

        // Menu clicks come back cancelled, so items are not taken out of the menu inventory.
        assertTrue(clickItemNamed(player, "Rangok").isCancelled());
        Inventory products = player.getOpenInventory();
        assertEquals("Termékek", products.getName());
        // Hős rang sits before VIP rang in slot order.
        assertEquals("Hős rang", products.getItem(0).getItemMeta().getDisplayName());
        assertEquals("VIP rang", products.getItem(1).getItemMeta().getDisplayName());
        List<String> lore = products.getItem(1).getItemMeta().getLore();
        // The last lore line names the product id, which is 10 for VIP rang.
        assertEquals(ChatColor.DARK_GRAY + "Termék ID: 10", lore.get(lore.size() - 1));
        // Slot 8 holds the arrow that is clicked below as Vissza.
        assertEquals(Material.ARROW, products.getItem(8).getType());

        assertTrue(clickItemNamed(player, "Vissza").isCancelled());
        // Going back returns the very same categories inventory object, not a rebuilt one.
        assertEquals(categories, player.getOpenInventory());
        clickItemNamed(player, "Rangok");
        assertTrue(clickItemNamed(player, "VIP rang").isCancelled());
        // Choosing a product closes the menu and sends the name, the price with the currency name
        // and the product's page in chat.
        assertNull(player.getOpenInventory());
        assertTrue(got(player, "Termék: " + ChatColor.RED + "VIP rang"));
        assertTrue(got(player, "500 Kredit"));
        assertTrue(got(player, "http://shop.example/termek/10"));
    }

    /** The player clicks the item of that name in the inventory it has open. */
    private InventoryClickEvent clickItemNamed(Player player, String name) throws Exception {
        Inventory open = player.getOpenInventory();
        // Every slot is scanned and colour codes are stripped, so names match plain text; the
        // first match is clicked and its event returned so that callers can check isCancelled.
        for (int slot = 0; slot < open.getSize(); slot++) {
            ItemStack item = open.getItem(slot);
            if (item != null && name.equals(ChatColor.stripColor(item.getItemMeta().getDisplayName()))) {
                InventoryClickEvent click = new InventoryClickEvent(player, open, slot);
                fire(click);
                return click;
            }
        }
        // When nothing matches, the test fails with the name of the open inventory.
        throw new AssertionError("No " + name + " in " + open.getName());
    }

    @Test
    void shopSignsAreCreatedOnlyFromKnownProductsByAdmins() throws Exception {
        startServer(KEY);
        await("products", () -> productCount() == 3);
        Player admin = join("Admin", true);
        // With only the header line filled, the sign gets the standard layout: header, formatted
        // name and price.
        Block standard = writeSign(admin, 0, "[MM]=10", "", "", "");
        assertEquals(ChatColor.DARK_RED + "[MineMarket]", line(standard, 0));
        assertEquals("§1§lVIP rang", line(standard, 1));
        assertEquals("§l500", line(standard, 2));
        // Own lines keep their placeholders as templates: %nev becomes the name and %id the id,
        // shown here as "#11".
        Block own = writeSign(admin, 2, "[MM]=11", "%nev", "%ar %knev", "#%id");
        assertEquals("Hős rang", line(own, 1));
        assertEquals("#11", line(own, 3));
        String signs = read(new File(dataFolder, "signs.yml"));
        // Signs are stored under world;x;y;z keys, and the own template is kept raw, in whichever
        // quote style the YAML writer picks.
        assertTrue(signs.contains("world;0;65;0"));
        assertTrue(signs.contains("'%ar %knev'") || signs.contains("\"%ar %knev\""));

        // A non-numeric id is refused with a message.
        writeSign(admin, 4, "[MM]=abc", "", "", "");
        assertTrue(got(admin, "Nem megfelelő termék ID"));
        // An unknown id removes the sign block, which is then AIR.
        Block unknown = writeSign(admin, 6, "[MM]=999", "", "", "");
        assertEquals(Material.AIR, unknown.getType());
        assertTrue(got(admin, "Nem található ilyen azonosítóval termék"));
        Player player = join("Steve", false);
        // A non-admin's sign is removed and never saved.
        Block refused = writeSign(player, 8, "[MM]=10", "", "", "");
        assertEquals(Material.AIR, refused.getType());
        assertTrue(got(player, "Nincs elegendő jogosultságod MineMarket tábla létrehozásához"));
        assertFalse(read(new File(dataFolder, "signs.yml")).contains("world;8;65;0"));
    }

    @Test
    void shopSignsAreRefreshedProtectedAndForgotten() throws Exception {
        startServer(KEY);
        await("products", () -> productCount() == 3);
        Player admin = join("Admin", true);
        Block standard = writeSign(admin, 0, "[MM]=10", "", "", "");
        Block own = writeSign(admin, 2, "[MM]=11", "%nev", "%ar %knev", "#%id");
        // A settings push with the currency name Pont rewrites the lines of existing signs right
        // away, on both the standard and the own layout.
        settingsFromShop("0", 60, "Pont");
        assertEquals("§lPont", line(standard, 3));
        assertEquals("900 Pont", line(own, 2));

        Player player = join("Steve", false);
        // Clicking a sign sends the product details, with the price in the new currency.
        fire(new PlayerInteractEvent(player, standard));
        assertTrue(got(player, "Termék: " + ChatColor.RED + "VIP rang"));
        assertTrue(got(player, "500 Pont"));
        // A player's break is cancelled, while an admin's break goes through and drops the saved
        // entry.
        BlockBreakEvent byPlayer = new BlockBreakEvent(standard, player);
        fire(byPlayer);
        assertTrue(byPlayer.isCancelled());
        assertTrue(got(player, "Nincs elegendő jogosultságod a tábla megsemmisítéséhez"));
        BlockBreakEvent byAdmin = new BlockBreakEvent(standard, admin);
        fire(byAdmin);
        assertFalse(byAdmin.isCancelled());
        assertFalse(read(new File(dataFolder, "signs.yml")).contains("world;0;65;0"));

        // Clearing the block under the sign and firing a physics event on the sign makes the
        // plugin drop its entry.
        server.getWorld("world").getBlockAt(2, 64, 0).setType(Material.AIR);
        fire(new BlockPhysicsEvent(own));
        assertFalse(read(new File(dataFolder, "signs.yml")).contains("world;2;65;0"));
    }

    @Test
    void withoutAuthMePurchasesGoOn() throws Exception {
        // Purchase 401 requires the player online and runs as the console (run_as 0).
        writePurchases(purchase("401", "Steve", "say Steve online", true, 0, 0));
        startServer(KEY);
        // Without AuthMe the plugin logs that AuthMe was not found and keeps delivering, once the
        // player has joined.
        assertTrue(logged("Az AuthMe inicializálása nem sikerült, mert az AuthMe nem található"));
        join("Steve", false);
        settingsFromShop("0", 1, "");
        await("delivered", () -> delivered("401"));
    }

    @Test
    void withAuthMeAnOnlinePurchaseWaitsForTheLogin() throws Exception {
        // A jar holding only an AuthMe plugin.yml, written by writeJar with no source jar, lets
        // the plugin find AuthMe; the login state comes from API.setAuthenticated, which the test
        // controls.
        writeJar(null, new File(plugins, "AuthMe.jar"), Map.of("plugin.yml", TestPlugin.descriptor("AuthMe")));
        writePurchases(purchase("402", "Steve", "say Steve belépett", true, 0, 0));
        startServer(KEY);
        assertTrue(logged("AuthMe inicializálva"));
        join("Steve", false);
        settingsFromShop("0", 1, "");
        // Two fetches mean the purchase was polled while the player was online but not logged in,
        // and it was held back.
        await("purchase fetched twice", () -> requestCount("/get_purchase.php") >= 2);
        assertFalse(delivered("402"));
        // The finally block resets the static login flag, so later tests start logged out.
        try {
            API.setAuthenticated("Steve", true);
            await("delivered after the login", () -> delivered("402"));
        } finally {
            API.setAuthenticated("Steve", false);
        }
    }

    @Test
    void withLogRotationTheLogIsTheFileOfTheDay() throws Exception {
        // Config with rotation on and debug off; startServer gets null, so the plugin runs on the
        // config written here.
        write(new File(dataFolder, "config.yml"), "Secret-key: '" + KEY + "'\nDebug-mode: false\nLog-rotation: true\n");
        startServer(null);
        console("minemarket report");
        // The name follows the daily yyyy-MM-dd pattern, and with rotation on log.txt is never
        // created.
        File today = new File(dataFolder, "logs/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
        await("log line", () -> read(today).contains("Diagnosztikai fájl generálás befejezve: report0.txt"));
        assertFalse(new File(dataFolder, "log.txt").exists());
    }
}
