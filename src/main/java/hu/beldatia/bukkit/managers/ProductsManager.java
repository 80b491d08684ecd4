/*
 * Loads shop categories and then products from a remote HTTP service that returns XML, fills
 * DataStore with them, and then refreshes signs and menus. initScheduler runs when the manager is
 * constructed and again on each MineMarketProductsUpdatedEvent. The download and parsing run on an
 * async task, and MineMarketDatabaseUpdatedEvent is then fired on the main thread, where
 * onUpdateFinished rebuilds signs and the categories inventory. A failed category fetch stops
 * before products are fetched and before that event is fired.
 */
package hu.beldatia.bukkit.managers;

import hu.beldatia.bukkit.BukkitMain;
import hu.beldatia.bukkit.Settings;
import hu.beldatia.bukkit.events.MineMarketDatabaseUpdatedEvent;
import hu.beldatia.bukkit.events.MineMarketProductsUpdatedEvent;
import hu.beldatia.bukkit.objects.Category;
import hu.beldatia.bukkit.objects.Product;
import hu.beldatia.common.DataStore;
import hu.beldatia.common.HttpQuery;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.w3c.dom.Document;

public class ProductsManager implements Listener {
    // Constructor
    public ProductsManager() {
        initScheduler();
    }
    // Scheduler
    public static void initScheduler() {
        // Runs off the main thread so the blocking HTTP waits do not stall the server tick.
        Bukkit.getScheduler().runTaskAsynchronously(BukkitMain.getPlugin(), new Runnable() {
            @Override
            public void run() {
                // Each refresh creates its own pool and shuts it down in the finally block; the
                // two queries still run one after another, because each future is awaited before
                // the next is submitted.
                ExecutorService executor = Executors.newFixedThreadPool(10);
                try {
                    // Categories
                    Future<Document> future = executor.submit(new HttpQuery("https://shop.example/get_categories.php?do=" + Settings.getSecretKey(), 10000));
                    Document xml = future.get();
                    // A null document means the query failed; the return happens before the clear,
                    // so the existing categories stay in DataStore.
                    if (xml == null) {
                        LoggerManager.warning("Kategóriák lekérése sikertelen");
                        return;
                    } else {
                        int i = 0;
                        // Clearing first means categories no longer returned by the service
                        // disappear, and the map is briefly empty while it is refilled.
                        DataStore.getCategories().clear();
                        // Fields are read from document-wide tag lists by the same index i, so the
                        // i-th id, name, url, gui_id and sort must belong to the i-th category
                        // element; the loop stops at the first missing category element.
                        while (xml.getElementsByTagName("category").item(i) != null) {
                            String id = xml.getElementsByTagName("id").item(i).getTextContent();
                            String name = xml.getElementsByTagName("name").item(i).getTextContent();
                            String link = xml.getElementsByTagName("url").item(i).getTextContent();
                            String guiId = xml.getElementsByTagName("gui_id").item(i).getTextContent();
                            // A non-numeric sort throws NumberFormatException, which neither catch
                            // clause handles, so the task ends without firing the update event.
                            int sort = Integer.valueOf(xml.getElementsByTagName("sort").item(i).getTextContent());
                            Category category = new Category();
                            category.setId(id);
                            category.setName(name);
                            category.setLink(link);
                            category.setSort(sort);
                            // getMaterial returns null for an unknown name, in which case the
                            // category keeps whatever material it has by default.
                            Material material = Material.getMaterial(guiId);
                            if (material != null) {
                                category.setGuiMaterial(material);
                            }
                            DataStore.getCategories().put(id, category);
                            i++;
                        }
                    }
                    // Items
                    future = executor.submit(new HttpQuery("https://shop.example/get_items.php?do=" + Settings.getSecretKey(), 10000));
                    xml = future.get();
                    if (xml == null) {
                        LoggerManager.warning("Termékek lekérése sikertelen");
                        return;
                    } else {
                        int i = 0;
                        // As with categories, products are cleared only after a non-null response.
                        DataStore.getProducts().clear();
                        while (xml.getElementsByTagName("item").item(i) != null) {
                            int id = Integer.valueOf(xml.getElementsByTagName("id").item(i).getTextContent());
                            String name = xml.getElementsByTagName("name").item(i).getTextContent();
                            String categoryId = xml.getElementsByTagName("category").item(i).getTextContent();
                            String link = xml.getElementsByTagName("url").item(i).getTextContent();
                            String guiId = xml.getElementsByTagName("gui_id").item(i).getTextContent();
                            int price = Integer.valueOf(xml.getElementsByTagName("price").item(i).getTextContent());
                            int sort = Integer.valueOf(xml.getElementsByTagName("sort").item(i).getTextContent());
                            // Reads any stack saved in menu.yml by GUIManager.saveItemStack, so
                            // the GUIManager instance must already exist when this runs.
                            ItemStack is = GUIManager.loadItemStack(id);
                            Product product = new Product();
                            product.setId(id);
                            product.setName(name);
                            product.setCategoryId(categoryId);
                            product.setLink(link);
                            product.setPrice(price);
                            product.setSort(sort);
                            if (is != null) {
                                product.setItemStack(is);
                            }
                            Material material = Material.getMaterial(guiId);
                            if (material != null) {
                                product.setGuiMaterial(material);
                            }
                            DataStore.getProducts().put(id, product);
                            i++;
                        }
                    }

                    // Bukkit events and inventories are handled on the main thread, so the
                    // completion event is fired through a sync task instead of from this async
                    // thread.
                    Bukkit.getScheduler().scheduleSyncDelayedTask(BukkitMain.getPlugin(), new Runnable() {
                        @Override
                        public void run() {
                            Bukkit.getPluginManager().callEvent(new MineMarketDatabaseUpdatedEvent());
                        }
                    });
                } catch (ExecutionException exex) {
                    exex.printStackTrace();
                    return;
                } catch (InterruptedException inex) {
                    inex.printStackTrace();
                    return;
                } finally {
                    executor.shutdown();
                }
            }
        });
    }
    // Listener - Update
    @EventHandler
    public void onUpdate(MineMarketProductsUpdatedEvent event) {
        LoggerManager.debugInfo("Adatbázis frissítése...");
        initScheduler();
    }
    // Listener - UpdateFinished - main thread
    @EventHandler
    public void onUpdateFinished(MineMarketDatabaseUpdatedEvent event) {
        // Runs on the main thread after DataStore has been refilled, so signs and the categories
        // inventory are rebuilt from the new data.
        SignManager.updateSigns();
        GUIManager.reloadInventories();
    }
}
