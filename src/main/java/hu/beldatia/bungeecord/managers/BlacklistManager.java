/*
 * Polls a remote XML list of plugin versions once a day and records, in a static flag, whether the
 * running plugin version appears in that list. The daily scheduler task only hands off to an async
 * task, which makes the HTTP request through a single-use executor and walks the version elements.
 * isBlacklisted reads the flag without locking, so callers see the result of the last completed
 * check.
 */
package hu.beldatia.bungeecord.managers;

import hu.beldatia.bungeecord.BungeeMain;
import hu.beldatia.common.DataStore;
import hu.beldatia.common.HttpQuery;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.scheduler.ScheduledTask;

import org.w3c.dom.Document;

public class BlacklistManager {

    /**
     * Handle of the daily repeating task, kept so initScheduler can cancel it before scheduling
     * again.
     */
    private ScheduledTask task = null;
    /**
     * Static, so the result is shared by every instance and stays false until the first check
     * finds a match.
     */
    private static boolean blacklisted = false;

    /**
     * BlacklistManager creator
     */
    public BlacklistManager() {
        initScheduler();
    }

    private void initScheduler() {
        // Cancelling any existing task first keeps only one daily check running if initScheduler
        // is called again.
        if (task != null) {
            LoggerManager.debugInfo("Feketelista ellenőrző időzítő megszakítása, id: " + task.getId());
            task.cancel();
            task = null;
        }
        task = ProxyServer.getInstance().getScheduler().schedule(BungeeMain.getPlugin(), new Runnable() {
            @Override
            public void run() {
                // The HTTP fetch runs in a separate async task so the blocking future.get below
                // does not hold the scheduler thread.
                ProxyServer.getInstance().getScheduler().runAsync(BungeeMain.getPlugin(), new Runnable() {
                    @Override
                    public void run() {
                        // A fresh pool is made on every run and receives one task. The finally
                        // block shuts it down so its threads do not accumulate across days.
                        ExecutorService executor = Executors.newFixedThreadPool(10);
                        try {
                            Future<Document> future = executor.submit(new HttpQuery("http://store-portal.example/blacklist.xml", 10000));
                            Document xml = future.get();
                            // On a null response the flag keeps its previous value.
                            if (xml == null) {
                                LoggerManager.warning("Vásárlások lekérése sikertelen");
                                return;
                            }
                            // Walks the version elements until item(i) returns null. Each
                            // non-matching entry sets the flag false, and a match sets it true and
                            // stops, so the final value is true exactly when some entry matches.
                            // With zero entries the flag is left unchanged.
                            for (int i = 0; xml.getElementsByTagName("version").item(i) != null; i++) {
                                // A non-numeric entry throws NumberFormatException, which neither
                                // catch clause handles, so it leaves the runnable after the
                                // finally shuts the executor down.
                                Double blacklistedVersion = Double.valueOf(xml.getElementsByTagName("version").item(i).getTextContent());
                                if (DataStore.getPluginVersion() == blacklistedVersion) {
                                    LoggerManager.warning("A plugin ezen verziója nem engedélyezett. Kérlek frissítsd a plugint a MineMarket további használatához!");
                                    blacklisted = true;
                                    break;
                                } else {
                                    blacklisted = false;
                                }
                            }
                        } catch (ExecutionException exex) {
                            exex.printStackTrace();
                        } catch (InterruptedException inex) {
                            inex.printStackTrace();
                        } finally {
                            executor.shutdown();
                        }
                    }
                });
            }
        }, 0L, 1L, TimeUnit.DAYS);
        LoggerManager.debugInfo("Feketelista ellenőrző időzítő elindítva, id: " + task.getId());
    }

    /**
     * @return a boolean of is it blacklisted
     */
    public static boolean isBlacklisted() {
        return blacklisted;
    }
}
