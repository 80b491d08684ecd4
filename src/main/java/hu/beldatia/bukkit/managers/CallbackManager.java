/*
 * Reports purchase ids to a remote endpoint and keeps ids whose report failed, both in the shared
 * DataStore list and in callback.yml under callback.ids. The constructor stores the single
 * instance in a static field that every static method uses, so it must run before cacheIDs, saveId
 * or removeId. callback sends the request asynchronously; a response with an error element removes
 * the id and fires MineMarketSuccessfulCallbackEvent on the main thread, while any exception
 * caches the id. The class also listens for that event and logs it.
 */
package hu.beldatia.bukkit.managers;

import hu.beldatia.bukkit.BukkitMain;
import hu.beldatia.bukkit.ResourceHandler;
import hu.beldatia.bukkit.Settings;
import hu.beldatia.bukkit.events.MineMarketSuccessfulCallbackEvent;
import hu.beldatia.common.DataStore;
import hu.beldatia.common.HttpQuery;
import hu.beldatia.common.exceptions.UnsuccessfulCallbackException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.w3c.dom.Document;

public class CallbackManager extends ResourceHandler implements Listener {

    private static CallbackManager callbackManager;

    public CallbackManager() {
        super("callback.yml");
        callbackManager = this;
        cacheIDs();
    }

    /**
     * Merges the ids stored in the file into the in-memory list, skipping ones already there, so
     * repeated calls add no duplicates.
     */
    public static void cacheIDs() {
        FileConfiguration config = callbackManager.getResourceConfig();
        if (config.getStringList("callback.ids") != null) {
            List<String> currentIDs = config.getStringList("callback.ids");
            for (String id : currentIDs) {
                if (!DataStore.getCallbackIDs().contains(id)) {
                    DataStore.getCallbackIDs().add(id);
                }
            }
        }
    }

    /**
     * Returns at once; the outcome shows only as the success event or the id being cached, because
     * exceptions raised in the task are caught inside it and none reaches the caller.
     */
    public static void callback(final String id) throws UnsuccessfulCallbackException {
        Bukkit.getScheduler().runTaskAsynchronously(BukkitMain.getPlugin(), new Runnable() {
            public void run() {
                final ExecutorService executor = Executors.newFixedThreadPool(10);

                try {
                    // The do parameter joins the secret key and the id with a semicolon.
                    Future<Document> future = executor.submit(new HttpQuery("https://vendor-api.example/set_purchase.php?do=" + Settings.getSecretKey() + ";" + id, 10000));

                    Document xml = future.get();
                    if (xml == null) {
                        LoggerManager.debugInfo("Visszahívás sikertelen: " + id);
                        // Caught by the catch below, so a null response ends with the id saved to
                        // memory and file.
                        throw new UnsuccessfulCallbackException("Nem megfelelő kimenet");
                    }

                    if (xml.getElementsByTagName("error").item(0) != null) {
                        removeId(id);
                        // Bukkit events are called from the main thread, so firing is scheduled as
                        // a sync task rather than done on this async thread.
                        Bukkit.getScheduler().scheduleSyncDelayedTask(BukkitMain.getPlugin(), new Runnable() {
                            public void run() {
                                Bukkit.getPluginManager().callEvent(new MineMarketSuccessfulCallbackEvent(id, new Date()));
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    saveId(id);
                } finally {
                    executor.shutdown();
                }
            }
        });
    }

    /**
     * Synchronized because async callback tasks may run it alongside removeId; it adds the id to
     * memory and file only when absent, and writes the file only when its list changed.
     */
    public static synchronized void saveId(String id) {
        LoggerManager.debugInfo("ID Cache: " + id);
        if (!DataStore.getCallbackIDs().contains(id)) {
            DataStore.getCallbackIDs().add(id);
        }

        FileConfiguration config = callbackManager.getResourceConfig();
        List<String> currentIDs = config.getStringList("callback.ids");
        if (!currentIDs.contains(id)) {
            currentIDs.add(id);
            callbackManager.getResourceConfig().set("callback.ids", currentIDs);
            callbackManager.save();
        }
    }

    /**
     * Mirrors saveId: drops the id from memory and file, saving the file only if its list held the
     * id.
     */
    public static synchronized void removeId(String id) {
        LoggerManager.debugInfo("ID törlés: " + id);
        if (DataStore.getCallbackIDs().contains(id)) {
            DataStore.getCallbackIDs().remove(id);
        }

        FileConfiguration config = callbackManager.getResourceConfig();
        List<String> currentIDs = config.getStringList("callback.ids");
        if (currentIDs.contains(id)) {
            currentIDs.remove(id);
            callbackManager.getResourceConfig().set("callback.ids", currentIDs);
            callbackManager.save();
        }
    }

    /**
     * Consults only the in-memory list, which cacheIDs and saveId fill.
     */
    public static boolean isCached(String id) {
        return DataStore.getCallbackIDs().contains(id);
    }

    public static CallbackManager getCallbackManager() {
        return callbackManager;
    }

    @EventHandler
    public void onCallbackSuccessful(MineMarketSuccessfulCallbackEvent event) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        LoggerManager.debugInfo("Visszahívás sikeres, id: " + event.getId() + ", dátum: " + dateFormat.format(event.getDate()));
    }

}
