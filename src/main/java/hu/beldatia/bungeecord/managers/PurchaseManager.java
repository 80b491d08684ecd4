/*
 * Polls the shop for pending purchases on a repeating proxy task and runs each purchase's command
 * on the proxy. The constructor stores the instance statically and starts the task. Each run
 * checks the key and the blacklist, then fetches XML. It compares the last_update stamp with the
 * stored one to reschedule the settings and fire a products-updated event. Then it walks the
 * command entries. A purchase id that CallbackManager already has cached is not dispatched again
 * but is still confirmed through CallbackManager.callback.
 */
package hu.beldatia.bungeecord.managers;

import hu.beldatia.bungeecord.BungeeMain;
import hu.beldatia.bungeecord.Settings;
import hu.beldatia.bungeecord.events.MineMarketProductsUpdatedEvent;
import hu.beldatia.common.HttpQuery;
import hu.beldatia.common.exceptions.UnsuccessfulCallbackException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.scheduler.ScheduledTask;

import org.w3c.dom.Document;

public class PurchaseManager implements Listener {

    private static PurchaseManager purchaseManager;
    /**
     * Static, so one baseline serves every instance; null until the first parsed stamp, which
     * becomes the baseline without firing the event.
     */
    private static Date lastDatabaseUpdate = null;
    /**
     * Handle of the running poll, kept so initScheduler can cancel it before scheduling a new one.
     */
    private ScheduledTask task = null;

    /**
     * PurchaseManager creator
     */
    public PurchaseManager() {
        purchaseManager = this;
        initScheduler();
    }

    /**
     * Időzítve lekéri és végrehajtja az el nem végzett vásárlásokat
     */
    public void initScheduler() {
        // Cancelling the old task first keeps repeated calls from leaving two pollers that would
        // each dispatch the same purchases.
        if (task != null) {
            LoggerManager.debugInfo("Vásárlás feldolgozó időzítő megszakítása, id: " + task.getId());
            task.cancel();
            task = null;
        }
        // Delay and period both come from the same setting in seconds; with 60, the first poll
        // runs after a minute and then every minute.
        task = ProxyServer.getInstance().getScheduler().schedule(BungeeMain.getPlugin(), new Runnable() {
            @Override
            public void run() {
                processPurchases();
            }
        }, Settings.getPurchaseCheckInterval(), Settings.getPurchaseCheckInterval(), TimeUnit.SECONDS);
        LoggerManager.debugInfo("Vásárlás feldolgozó időzítő elindítva, id: " + task.getId());
    }

    private void processPurchases() {
        // The check ignores case, and when it matches the run ends before any request is sent.
        if (Settings.getSecretKey().equalsIgnoreCase("-1")) {
            LoggerManager.debugInfo("A vásárlások lekérése sikertelen, mert nincs titkos kulcs megadva");
            return;
        }
        if (BlacklistManager.isBlacklisted()) {
            LoggerManager.debugInfo("A vásárlások lekérése sikertelen, mert a plugin ezen verziója nem használható");
            return;
        }
        // HttpQuery uses 10000 ms as both the connect and the read timeout and returns null on any
        // failure, which the next check handles.
        Document xml = new HttpQuery("https://store-portal.example/get_purchase.php?do=" + Settings.getSecretKey(), 10000).call();
        if (xml == null) {
            LoggerManager.warning("Vásárlások lekérése sikertelen");
            return;
        }
        try {
            Date tmpLastUpdate = new SimpleDateFormat("y-M-d HH:mm:ss").parse(xml.getElementsByTagName("last_update").item(0).getTextContent());
            if (lastDatabaseUpdate == null) {
                lastDatabaseUpdate = tmpLastUpdate;
            }
            // Only a strictly newer stamp counts, so an equal stamp on later polls fires nothing.
            if (tmpLastUpdate.compareTo(lastDatabaseUpdate) > 0) {
                lastDatabaseUpdate = tmpLastUpdate;
                // Reschedules the settings polling so the changed shop data is fetched again.
                Settings.getSettings().initScheduler();
                ProxyServer.getInstance().getPluginManager().callEvent(new MineMarketProductsUpdatedEvent(tmpLastUpdate));
            }
        } catch (ParseException pe) {
            pe.printStackTrace();
            return;
        }
        // An error element ends the run before any command is dispatched; its code is logged only
        // in debug mode.
        if (xml.getElementsByTagName("error").item(0) != null) {
            if (Settings.isDebugMode()) {
                HttpQuery.errorCodeGetPurchase(Byte.valueOf(xml.getElementsByTagName("error").item(0).getTextContent()));
            }
            return;
        }
        // The loop runs while a command element exists at index i, and every other value is read
        // from its own tag list at the same index, so the fields of one purchase are matched by
        // position.
        for (int i = 0; xml.getElementsByTagName("command").item(i) != null; i++) {
            // The command text is taken from the server element with its first slash removed, so
            // "/say hi" becomes "say hi".
            String command = xml.getElementsByTagName("server").item(i).getTextContent().replaceFirst("/", "");
            String id = xml.getElementsByTagName("id").item(i).getTextContent();
            String playerName = xml.getElementsByTagName("username").item(i).getTextContent();
            // Boolean.valueOf gives true only for "true" in any case; any other text means false.
            boolean requiredOnline = Boolean.valueOf(xml.getElementsByTagName("req_online").item(i).getTextContent());
            // A run_as value of 0 selects the console and any other number selects the player;
            // non-numeric text throws NumberFormatException.
            boolean runAsConsole = Integer.valueOf(xml.getElementsByTagName("run_as").item(i).getTextContent()) == 0;
            try {
                // An id that is already cached skips the dispatch, so a purchase whose
                // confirmation failed is not run twice.
                if (!CallbackManager.isCached(id)) {
                    CommandSender sender = runAsConsole ? ProxyServer.getInstance().getConsole() : ProxyServer.getInstance().getPlayer(playerName);
                    // When the player is offline and the purchase either requires them online or
                    // runs as them (the sender would then be null), the purchase is left
                    // unconfirmed so a later poll retries it.
                    if ((requiredOnline || !runAsConsole) && ProxyServer.getInstance().getPlayer(playerName) == null) {
                        LoggerManager.debugInfo("A játékos nem elérhető");
                        continue;
                    }
                    ProxyServer.getInstance().getPluginManager().dispatchCommand(sender, command);
                    LoggerManager.debugInfo("Parancs végrehajtva: " + command);
                    LoggerManager.fileLog("Parancs végrehajtva: " + command);
                }
                // This also runs for cached ids, so a confirmation that failed earlier is retried;
                // a failure is printed and the loop moves on to the next purchase.
                CallbackManager.callback(id);
            } catch (UnsuccessfulCallbackException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @return global purchase manager
     */
    public static PurchaseManager getPurchaseManager() {
        return purchaseManager;
    }
}
