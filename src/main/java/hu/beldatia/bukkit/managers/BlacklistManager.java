/*
 * Checks at start and then on a repeating timer whether the running plugin version appears in a
 * remote XML list, and exposes the outcome through the static isBlacklisted flag. The timer task
 * runs on the main thread but hands the HTTP fetch to an asynchronous Bukkit task, which runs the
 * query on its own executor and waits on the future. The flag is written from that async thread
 * and read by any caller of isBlacklisted.
 */
package hu.beldatia.bukkit.managers;

import hu.beldatia.bukkit.BukkitMain;
import hu.beldatia.common.DataStore;
import hu.beldatia.common.HttpQuery;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.w3c.dom.Document;

public class BlacklistManager {
    
    private BukkitTask task = null;
    
    public BlacklistManager()
    {
        initScheduler();
    }
    
    private void initScheduler()
    {
        // Cancels any earlier timer so a repeat call leaves only one running.
        if(task != null)
        {
            LoggerManager.debugInfo("Feketelista ellenőrző időzítő megszakítása, id: "+task.getTaskId());
            task.cancel();
            task = null;
        }
        // A delay of 0 runs the first check at once; the period of 1728000 ticks is 86400 seconds,
        // one day, at Bukkit's nominal 20 ticks per second.
        task = new BlacklistProcessor().runTaskTimer(BukkitMain.getPlugin(), 0L, 1728000L);
        LoggerManager.debugInfo("Feketelista ellenőrző időzítő elindítva, id: "+task.getTaskId());
    }
    
    /**
     * Starts false; a null response or an exception during the fetch returns before the loop and
     * leaves the previous value unchanged.
     */
    private static boolean blacklisted = false;
    
    public static boolean isBlacklisted()
    {
        return blacklisted;
    }
    
    public class BlacklistProcessor extends BukkitRunnable{
        
        @Override
        public void run()
        {
            Bukkit.getScheduler().runTaskAsynchronously(BukkitMain.getPlugin(), new Runnable() {
                @Override
                public void run() {
                    final ExecutorService executor = Executors.newFixedThreadPool(10);

                    try
                    {
                        Future<Document> future = executor.submit(new HttpQuery("http://vendor-api.example/blacklist.xml", 10000));

                            // Blocks only this async thread until the query completes.
                            Document xml = future.get();
                            if(xml == null)
                            {
                                LoggerManager.warning("Vásárlások lekérése sikertelen");
                                return;
                            }

                            // Walks the version elements in order until item(i) returns null; each
                            // non-matching entry resets the flag to false, and the first match
                            // sets it true and stops. With no version elements the loop exits at
                            // once and the flag keeps its old value.
                            int i = 0; 
                            while(true)
                            {
                                if(xml.getElementsByTagName("version").item(i) == null)
                                    break;
                                
                                Double blacklistedVersion = Double.valueOf(xml.getElementsByTagName("version").item(i).getTextContent());
                                if(DataStore.getPluginVersion() == blacklistedVersion) {
                                    LoggerManager.warning("A plugin ezen verziója nem engedélyezett. Kérlek frissítsd a plugint a MineMarket további használatához!");
                                    blacklisted = true;
                                    return;
                                }
                                
                                blacklisted = false;
                                i++;
                            }
                    } catch(ExecutionException exex) {
                        exex.printStackTrace();
                    } catch(InterruptedException inex) {
                        inex.printStackTrace();
                    } finally {
                        executor.shutdown();
                    }
                }
            });
        }
    }
}
