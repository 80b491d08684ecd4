/*
 * Reports purchase ids back to the store service and keeps any id whose report failed, both in
 * memory (the DataStore callback list) and in callback.yml under callback.ids, so they survive
 * restarts. The constructor stores itself in a static field that every static method dereferences,
 * so it must run before cacheIDs, callback, saveId or removeId are used. callback makes the
 * request asynchronously, then calls removeId and fires a MineMarketSuccessfulCallbackEvent on one
 * outcome, or calls saveId on any exception. The same class listens for that event and logs it.
 */
package hu.beldatia.bungeecord.managers;

import hu.beldatia.bungeecord.BungeeMain;
import hu.beldatia.bungeecord.ResourceHandler;
import hu.beldatia.bungeecord.Settings;
import hu.beldatia.bungeecord.events.MineMarketSuccessfulCallbackEvent;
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
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.event.EventHandler;

import org.w3c.dom.Document;

public class CallbackManager extends ResourceHandler implements Listener {

    /**
     * Set by the constructor; the last constructed instance wins, and the static methods throw
     * NullPointerException if none exists yet.
     */
    private static CallbackManager callbackManager;

    public CallbackManager() {
        super("callback.yml");
        callbackManager = this;
        // Loads previously failed ids into memory at startup so isCached reflects the persisted
        // list.
        cacheIDs();
    }

    /**
     * Cache callback ids from the configuration
     */
    public static void cacheIDs() {
        Configuration config = callbackManager.getResourceConfig();
        if (config.getStringList("callback.ids") != null) {
            List<String> currentIDs = config.getStringList("callback.ids");
            for (String id : currentIDs) {
                // Merges without duplicates, so ids already in memory are not added twice when
                // cacheIDs is called again.
                if (!DataStore.getCallbackIDs().contains(id)) {
                    DataStore.getCallbackIDs().add(id);
                }
            }
        }
    }

    /**
     * Send a callback for a purchase to the MineMarket server, the id is cached on failure
     *
     * @param id purchase id
     */
    public static void callback(final String id) throws UnsuccessfulCallbackException {
        // Returns immediately; the outcome is only visible through logging, the event and the
        // cached id list, never to the caller.
        ProxyServer.getInstance().getScheduler().runAsync(BungeeMain.getPlugin(), new Runnable() {
            @Override
            public void run() {
                ExecutorService executor = Executors.newFixedThreadPool(10);
                try {
                    // The query string carries the secret key and the purchase id joined by a
                    // semicolon.
                    Future<Document> future = executor.submit(new HttpQuery("https://store-portal.example/set_purchase.php?do=" + Settings.getSecretKey() + ";" + id, 10000));
                    Document xml = future.get();
                    if (xml == null) {
                        LoggerManager.debugInfo("Visszahívás sikertelen: " + id);
                        // Thrown inside the try, so the catch below handles it and the id is saved
                        // for a later retry.
                        throw new UnsuccessfulCallbackException("Nem megfelelő kimenet");
                    }
                    // When the response contains an error element, the id is dropped from both
                    // stores and the success event is fired. A response without one leaves the id
                    // untouched.
                    if (xml.getElementsByTagName("error").item(0) != null) {
                        removeId(id);
                        // The event is fired from a zero-delay scheduler task instead of directly
                        // from this async thread.
                        ProxyServer.getInstance().getScheduler().schedule(BungeeMain.getPlugin(), new Runnable() {
                            @Override
                            public void run() {
                                ProxyServer.getInstance().getPluginManager().callEvent(new MineMarketSuccessfulCallbackEvent(id, new Date()));
                            }
                        }, 0L, TimeUnit.SECONDS);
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
     * Save a purchase id to the configuration
     *
     * @param id purchase id
     */
    public static synchronized void saveId(String id) {
        LoggerManager.debugInfo("ID Cache: " + id);
        if (!DataStore.getCallbackIDs().contains(id)) {
            DataStore.getCallbackIDs().add(id);
        }
        Configuration config = callbackManager.getResourceConfig();
        List<String> currentIDs = config.getStringList("callback.ids");
        // The file is rewritten only when the id is new, so repeated failures for one id cause a
        // single save.
        if (!currentIDs.contains(id)) {
            currentIDs.add(id);
            callbackManager.getResourceConfig().set("callback.ids", currentIDs);
            callbackManager.save();
        }
    }

    /**
     * Remove a purchase id from the configuration
     *
     * @param id purchase id
     */
    public static synchronized void removeId(String id) {
        LoggerManager.debugInfo("ID törlés: " + id);
        // Removes the id from memory first. The file is then saved only if the id was actually
        // present there.
        if (DataStore.getCallbackIDs().contains(id)) {
            DataStore.getCallbackIDs().remove(id);
        }
        Configuration config = callbackManager.getResourceConfig();
        List<String> currentIDs = config.getStringList("callback.ids");
        if (currentIDs.contains(id)) {
            currentIDs.remove(id);
            callbackManager.getResourceConfig().set("callback.ids", currentIDs);
            callbackManager.save();
        }
    }

    /**
     * @param id purchase id
     * @return a boolean of is it cached
     */
    public static boolean isCached(String id) {
        // Checks only the in-memory list, which cacheIDs and saveId fill and removeId clears, not
        // the file.
        return DataStore.getCallbackIDs().contains(id);
    }

    /**
     * @return global callback manager
     */
    public static CallbackManager getCallbackManager() {
        return callbackManager;
    }

    @EventHandler
    public void onCallbackSuccessful(MineMarketSuccessfulCallbackEvent event) {
        // Created per call rather than shared because SimpleDateFormat is not thread-safe. The
        // pattern gives year-month-day and a 24-hour time to the second.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        LoggerManager.debugInfo("Visszahívás sikeres, id: " + event.getId() + ", dátum: " + dateFormat.format(event.getDate()));
    }
}
