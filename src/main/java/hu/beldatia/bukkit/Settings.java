/*
 * Holds the runtime settings as static fields inherited from SuperSettings. Secret key, debug mode
 * and log rotation are read from config.yml. License type, purchase check interval and credit name
 * come from polling a remote settings query. The constructor loads the config and starts a
 * repeating LicenseProcessor. Each run queries off the server thread, and when a value differs it
 * fires MineMarketSettingsUpdatedEvent back on the server thread. This same listener then applies
 * the change and triggers the dependent purchase scheduler or sign updates.
 */
package hu.beldatia.bukkit;

import hu.beldatia.bukkit.events.MineMarketSettingsUpdatedEvent;
import hu.beldatia.bukkit.managers.LoggerManager;
import hu.beldatia.bukkit.managers.PurchaseManager;
import hu.beldatia.bukkit.managers.SignManager;
import hu.beldatia.common.HttpQuery;
import hu.beldatia.common.SuperSettings;
import hu.beldatia.common.Utils;
import hu.beldatia.common.enums.License;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.w3c.dom.Document;

public class Settings extends SuperSettings implements Listener {
	private static Settings settings;
    /**
     * Static, so a timer started by an earlier Settings instance can still be found and cancelled
     * by a later one.
     */
    private static BukkitTask task = null;
	
    public Settings() {
        settings = this;

        // saveDefaultConfig writes the bundled config.yml only when none exists. reloadConfig then
        // rereads the file, so the values come from disk and not from a cached copy.
        BukkitMain.getPlugin().saveDefaultConfig();
        BukkitMain.getPlugin().reloadConfig();

        FileConfiguration config = BukkitMain.getPlugin().getConfig();
        this.secretKey = config.getString("Secret-key");
        this.debugMode = config.getBoolean("Debug-mode");
        this.logRotation = config.getBoolean("Log-rotation");

        // Started last because the first timer run, due on the next tick, builds its query from
        // secretKey.
        this.initScheduler();
    }

    public void initScheduler() {
        // Cancelling any running timer first keeps at most one poller alive when this method is
        // called again.
        if(task != null) {
            LoggerManager.debugInfo("Licenc ellenőrző időzítő megszakítása, id: " + task.getTaskId());
            task.cancel();
            task = null;
        }

        // With delay 0 and a period of 18000 ticks, the first poll runs on the next tick and then
        // every 15 minutes at 20 ticks per second.
        task = new LicenseProcessor().runTaskTimer(BukkitMain.getPlugin(), 0, 18000);

        LoggerManager.debugInfo("Licenc ellenőrző időzítő elindítva, id: " + task.getTaskId());
    }

	/**
	 * Each of the three values is compared and applied on its own. For example, an event that
	 * changes only the credit name leaves the purchase scheduler untouched.
	 */
	@EventHandler
	public void onSettingsUpdate(MineMarketSettingsUpdatedEvent event) {
		if(!Utils.calculateLicenseType(event.getLicense()).equals(licenseType)) {
			licenseType = Utils.calculateLicenseType(event.getLicense());
			LoggerManager.info("Licenc módosítva: " + licenseType.name());
		}
		
		if(event.getPurchaseCheckInterval() != purchaseCheckInterval) {
			purchaseCheckInterval = event.getPurchaseCheckInterval();
		    // The new interval is stored before the purchase scheduler is restarted, and it is
		    // logged in seconds.
		    PurchaseManager.getPurchaseManager().initScheduler();
		    LoggerManager.info("Lekérési idő módosítva: " + purchaseCheckInterval + " mp");
		}


        if(!event.getCreditName().equals(creditName)) {
            creditName = event.getCreditName();
            SignManager.updateSigns();
            LoggerManager.info("Kredit név módosítva: " + creditName);
        }
	}

    /**
     * Visszaadja a titkos kulcsot
     * @return String: A titkos kulcs
     */
	public static String getSecretKey() {
		return secretKey;
	}

    /**
     * Beállítja a titkos kulcsot
     * @param secretKey A titkos kulcs
     */
	public static void setSecretKey(String secretKey) {
		// The key is written to config.yml at once, so it survives restarts. The next poll builds
		// its query from the new key.
		Settings.secretKey = secretKey;
		
		BukkitMain.getPlugin().getConfig().set("Secret-key", secretKey);
		BukkitMain.getPlugin().saveConfig();
	}

    /**
     * Visszaadja, hogy a debug mód enabled-e vagy disabled
     * @return boolean: true, ha bekapcsolt, false, ha kikapcsolt
     */
	public static boolean isDebugMode() {
		return debugMode;
	}

    /**
     * Beállítja a debug módot bekapcsoltra vagy kikapcsoltra
     * @param debugMode boolean: true, ha bekapcsol, false, ha kikapcsol
     */
	public static void setDebugMode(boolean debugMode) {
		Settings.debugMode = debugMode;
		
		BukkitMain.getPlugin().getConfig().set("Debug-mode", debugMode);
		BukkitMain.getPlugin().saveConfig();
	}

	public static boolean isLogRotation() {
		return logRotation;
	}

    /**
     * Visszaadja a MineMarket licensz típusát
     * @return License: A licensz típusa
     */
    public static License getLicenseType() {
        return licenseType;
    }

    /**
     * Visszaadja, hogy milyen gyakran lekérdezi a MineMarket az el nem végzett vásárlásokat
     * @return int: A lekérdezési idő (mp)
     */
    public static int getPurchaseCheckInterval() {
        return purchaseCheckInterval;
    }

    /**
     * Visszaadja a MineMarket weboldalán lévő kredit nevet
     * @return String: A kredit név
     */
    public static String getCreditName() {
        return creditName;
    }

    /**
     * The timer body runs on the server thread but only hands work to an asynchronous task, so the
     * blocking wait for the HTTP reply never stalls the game tick.
     */
    public class LicenseProcessor extends BukkitRunnable {
        @Override
        public void run() {
            Bukkit.getScheduler().runTaskAsynchronously(BukkitMain.getPlugin(), new Runnable() {
                @Override
                public void run() {
                    System.currentTimeMillis();
                    ExecutorService executor = Executors.newFixedThreadPool(10);

                    try {
                        Future<Document> future = executor.submit(new HttpQuery("http://shop.example/get_settings.php?do=" + secretKey, 10000));
                        // future.get() blocks this async thread until HttpQuery returns a Document
                        // or fails. A failure arrives as ExecutionException and is only printed.
                        Document xml = future.get();

                        if(xml == null) {
                            LoggerManager.debugInfo("Beállítások lekérése sikertelen");
                            return;
                        }
                        // A response with an error element is dropped, and the current values are
                        // kept.
                        if(xml.getElementsByTagName("error").item(0) != null) {
                            return;
                        }

                        final String tmpCreditName = xml.getElementsByTagName("credit").item(0).getTextContent();
                        final String tmpLicense = xml.getElementsByTagName("license_type").item(0).getTextContent();
                        final int tmpCheckTime = Integer.valueOf(xml.getElementsByTagName("check").item(0).getTextContent());


                        // The event fires only when at least one value differs. It is scheduled
                        // onto the server thread because its handler restarts schedulers and
                        // updates signs.
                        if(!Utils.calculateLicenseType(tmpLicense).equals(licenseType) || tmpCheckTime != purchaseCheckInterval || !tmpCreditName.equals(creditName)) {
                            Bukkit.getScheduler().scheduleSyncDelayedTask(BukkitMain.getPlugin(), new Runnable() {
                                @Override
                                public void run() {
                                    Bukkit.getPluginManager().callEvent(new MineMarketSettingsUpdatedEvent(tmpLicense, tmpCheckTime, tmpCreditName));
                                }
                            });
                        }
                    } catch (ExecutionException exex) {
                        exex.printStackTrace();
                    } catch (InterruptedException inex) {
                        inex.printStackTrace();
                    } finally {
                        // Shutting down in finally releases the pool's threads whether the query
                        // succeeded, returned early or threw.
                        executor.shutdown();
                        System.currentTimeMillis();
                    }
                }
            });
        }
    }

    /**
     * Visszaadja a Settings objectumot
     * @return Settings: a példány
     */
	public static Settings getSettings() {
		return settings;
	}
}
