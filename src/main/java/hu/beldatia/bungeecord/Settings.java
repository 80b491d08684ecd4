/*
 * Holds the proxy-side settings in static fields inherited from SuperSettings. The secret key,
 * debug flag and log-rotation flag come from config.yml. License type, purchase check interval and
 * credit name come from a remote query that repeats every 15 minutes. Any change is handed back as
 * a settings-updated event, and this listener's handler applies each field and restarts the
 * purchase scheduler when the interval changes. The setters for the key and debug mode write
 * through to config.yml.
 */
package hu.beldatia.bungeecord;

import hu.beldatia.bungeecord.events.MineMarketSettingsUpdatedEvent;
import hu.beldatia.bungeecord.managers.LoggerManager;
import hu.beldatia.bungeecord.managers.PurchaseManager;
import hu.beldatia.common.HttpQuery;
import hu.beldatia.common.SuperSettings;
import hu.beldatia.common.Utils;
import hu.beldatia.common.enums.License;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.event.EventHandler;

import org.w3c.dom.Document;

public class Settings extends SuperSettings implements Listener {
    
    /**
     * Settings példány
     */
    private static Settings settings;
    
    /**
     * Licenc ellenőrző időzítő
     */
    private static ScheduledTask task = null;
    
    /**
     * Alapértelmezett konfiguráció
     */
    private static DefaultConfig defaultConfig;
    
    /**
     * Konstruktor
     */
    public Settings(){
        settings = this;
        // defaultConfig is static and replaced on each construction, so the static setters write
        // to whichever instance was built last.
        defaultConfig = new DefaultConfig();
        // secretKey is read inside each fetch, so a later setSecretKey only affects fetches that
        // start after it.
        secretKey = defaultConfig.getResourceConfig().getString("Secret-key");
        debugMode = defaultConfig.getResourceConfig().getBoolean("Debug-mode");
        logRotation = defaultConfig.getResourceConfig().getBoolean("Log-rotation");
        initScheduler();
    }
    
    /**
     * Időzítve letölti a licensz szerverről a beállításokat
     */
    public void initScheduler(){
        // task is static, and cancelling the old one first keeps repeated calls from leaving two
        // 15-minute fetch loops running.
        if(task != null){
            LoggerManager.debugInfo("Licenc ellenőrző időzítő megszakítása, id: "+task.getId());
            task.cancel();
            task = null;
        }
        // The zero initial delay fetches once right away, then every 15 minutes.
        task = ProxyServer.getInstance().getScheduler().schedule(BungeeMain.getPlugin(), new Runnable(){
            @Override
            public void run() {
                ProxyServer.getInstance().getScheduler().runAsync(BungeeMain.getPlugin(), new Runnable(){
                    @Override
                    public void run() {
                        System.currentTimeMillis();
                        ExecutorService executor = Executors.newFixedThreadPool(10);
                        try {
                            Future<Document> future = executor.submit(new HttpQuery("http://minemarket.example/get_settings.php?do="+secretKey,10000));
                            // get() waits without a timeout. A null document, an error element or
                            // an ExecutionException each end this tick without touching any
                            // setting.
                            Document xml = future.get();
                            if(xml == null){
                                LoggerManager.debugInfo("Beállítások lekérése sikertelen");
                                return;
                            }
                            if(xml.getElementsByTagName("error").item(0) != null){
                                return;
                            }else{
                                final String tmpCreditName = xml.getElementsByTagName("credit").item(0).getTextContent();
                                final String tmpLicense = xml.getElementsByTagName("license_type").item(0).getTextContent();
                                final int tmpCheckTime = Integer.valueOf(xml.getElementsByTagName("check").item(0).getTextContent());
                                // The event fires when at least one of the three values differs.
                                // For example, an unchanged license and credit name with check 60
                                // against a current interval of 30 fires it.
                                if(!Utils.calculateLicenseType(tmpLicense).equals(licenseType) || 
                                    tmpCheckTime != purchaseCheckInterval || 
                                        !tmpCreditName.equals(creditName)){
                                    // Values are not applied on this thread. A zero-delay task
                                    // fires them as an event, and onSettingsUpdate applies them.
                                    ProxyServer.getInstance().getScheduler().schedule(BungeeMain.getPlugin(), new Runnable(){
                                        @Override
                                        public void run() {
                                            ProxyServer.getInstance().getPluginManager().callEvent(new MineMarketSettingsUpdatedEvent(tmpLicense, tmpCheckTime, tmpCreditName));
                                        }
                                    }, 0l, TimeUnit.SECONDS);
                                }
                            }
                         } catch (ExecutionException exex) {
                            exex.printStackTrace();
                         } catch (InterruptedException inex) {
                            inex.printStackTrace();
                         }finally{
                             // shutdown() runs on every path, including the early returns, so each
                             // tick's pool is released.
                             executor.shutdown();
                             System.currentTimeMillis();
                         }
                    }
                });
            }
        }, 0l, 15, TimeUnit.MINUTES);
        LoggerManager.debugInfo("Licenc ellenőrző időzítő elindítva, id: "+task.getId());
    }
    
    @EventHandler
    public void onSettingsUpdate(MineMarketSettingsUpdatedEvent event){
        // Each field is compared and applied separately, because an event can carry some values
        // equal to the current ones; only changed fields are logged or acted on.
        if(!Utils.calculateLicenseType(event.getLicense()).equals(licenseType)){
            licenseType = Utils.calculateLicenseType(event.getLicense());
            LoggerManager.info("Licenc módosítva: "+licenseType.name());
        }
        if(event.getPurchaseCheckInterval() != purchaseCheckInterval){
            purchaseCheckInterval = event.getPurchaseCheckInterval();
            // The new interval is stored before the purchase manager's initScheduler() is called,
            // so anything it reads from Settings already sees the new value.
            PurchaseManager.getPurchaseManager().initScheduler();
            LoggerManager.info("Lekérési idő módosítva: "+purchaseCheckInterval+" mp");
        }
        if(!event.getCreditName().equals(creditName)){
            creditName = event.getCreditName();
            LoggerManager.info("Kredit név módosítva: "+creditName);
        }
    }
    
    /**
     * Visszaadja a secretKey-t
     * 
     * @return String
     */
    public static String getSecretKey(){
        return secretKey;
    }
    
    /**
     * Beállítja a licenc kulcsot
     * 
     * @param secretKey String
     */
    public static void setSecretKey(String secretKey){
        // The static field changes at once and is also saved to config.yml, so the new key
        // survives a restart.
        Settings.secretKey = secretKey;
        defaultConfig.getResourceConfig().set("Secret-key", secretKey);
        defaultConfig.save();
    }
    
    /**
     * Visszaadja a debugMode-ot
     * 
     * @return boolean
     */
    public static boolean isDebugMode(){
        return debugMode;
    }
    
    /**
     * Beállítja a debugMode-ot
     * 
     * @param debugMode boolean
     */
    public static void setDebugMode(boolean debugMode){
        Settings.debugMode = debugMode;
        defaultConfig.getResourceConfig().set("Debug-mode", debugMode);
        defaultConfig.save();
    }
    
    /**
     * Visszaadja a logRotation-t
     * 
     * @return boolean
     */
    public static boolean isLogRotation(){
        return logRotation;
    }
    
    /**
     * Visszaadja a licenszet
     * 
     * @return License
     */
    public static License getLicenseType(){
        return licenseType;
    }
    
    /**
     * Visszaadja a purchaseCheckInterval-t
     * 
     * @return int
     */
    public static int getPurchaseCheckInterval(){
        return purchaseCheckInterval;
    }
    
    /**
     * Visszaadja a creditName-et
     * 
     * @return String
     */
    public static String getCreditName(){
        return creditName;
    }
    
    /**
     * Visszaadja a Settings objektumot
     * 
     * @return Settings
     */
    public static Settings getSettings(){
        return settings;
    }
    
    /**
     * Alapértelmezett konfigurációs fájl
     */
    public class DefaultConfig extends ResourceHandler {

        /**
         * Konstruktor
         */
        public DefaultConfig() {
            super("config.yml");
        }

    }
    
}
