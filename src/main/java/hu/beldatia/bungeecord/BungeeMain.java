/*
 * Serves as the proxy plugin's entry point. On enable it stores itself in a static field, builds
 * the logger, settings and manager objects in a fixed order, registers one command and three
 * listeners, and schedules a one-off metrics start. On disable it runs an update check and clears
 * most of the static references.
 */
package hu.beldatia.bungeecord;

import hu.beldatia.bungeecord.commands.GMineMarketCommand;
import hu.beldatia.bungeecord.managers.BlacklistManager;
import hu.beldatia.bungeecord.managers.CallbackManager;
import hu.beldatia.bungeecord.managers.DiagnosticsManager;
import hu.beldatia.bungeecord.managers.LoggerManager;
import hu.beldatia.bungeecord.managers.PurchaseManager;
import hu.beldatia.bungeecord.managers.UpdateManager;
import hu.beldatia.bungeecord.managers.VersionManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;

public class BungeeMain extends Plugin {
    
    /**
     * Plugin példány
     */
    private static BungeeMain plugin;
    
    /**
     * Logger példány
     */
    private static LoggerManager loggerManager;
    
    /**
     * Settings példány
     */
    private static Settings settings;
    
    /**
     * BlacklistManager példány
     */
    private static BlacklistManager blacklistManager;
    
    /**
     * VersionManager példány
     */
    private static VersionManager versionManager;
    
    /**
     * PurchaseManager példány
     */
    private static PurchaseManager purchaseManager;
    
    /**
     * CallbackManager példány
     */
    private static CallbackManager callbackManager;
    
    /**
     * DiagnosticsManager példány
     */
    private static DiagnosticsManager diagnosticsManager;
    
    /**
     * UpdateManager példány
     */
    private static UpdateManager updateManager;
    
    /**
     * Betölti a statisztikai adatokat
     */
    private void initMetrics(){
        try {
            // If the Metrics constructor throws IOException, nothing is scheduled and no graph is
            // created.
            Metrics metrics = new Metrics(BungeeMain.this);
            // The plotter's name is read from Settings.getLicenseType() when this task runs, 15
            // seconds after enable, and a later license change does not rename it.
            ProxyServer.getInstance().getScheduler().schedule(BungeeMain.this, new Runnable(){
                @Override
                public void run() {
                    Metrics.Graph licenseGraph = metrics.createGraph("License");
                    licenseGraph.addPlotter(new Metrics.Plotter(Settings.getLicenseType().name()) {
                        @Override
                        public int getValue() {
                            // Each plotter reports a constant 1 under the license-type name.
                            return 1;
                        }
                    });
                    metrics.start();
                    LoggerManager.info("Metrics inicializálva");
                }
            }, 15, TimeUnit.SECONDS);
        } catch (IOException ioex) {}
    }
    
    @Override
    public void onEnable(){
        // This must be assigned first, because Settings builds a ResourceHandler that calls
        // BungeeMain.getPlugin() for the data folder.
        plugin = this;
        loggerManager = new LoggerManager();
        // Building Settings also starts its repeating remote settings fetch.
        settings = new Settings();
        blacklistManager = new BlacklistManager();
        versionManager = new VersionManager();
        purchaseManager = new PurchaseManager();
        callbackManager = new CallbackManager();
        diagnosticsManager = new DiagnosticsManager();
        updateManager = new UpdateManager();
        getProxy().getPluginManager().registerCommand(this, new GMineMarketCommand());
        // The same Settings instance is registered, so its onSettingsUpdate handler receives the
        // settings-updated events that its own fetch fires.
        getProxy().getPluginManager().registerListener(this, settings);
        getProxy().getPluginManager().registerListener(this, purchaseManager);
        getProxy().getPluginManager().registerListener(this, callbackManager);
        initMetrics();
    }

    @Override
    public void onDisable(){
        UpdateManager.checkUpdate();
        // After these assignments, getPlugin() returns null.
        plugin = null;
        loggerManager = null;
        settings = null;
        blacklistManager = null;
        versionManager = null;
        purchaseManager = null;
        callbackManager = null;
    }
    
    /**
     * Visszaadja a BungeeMain példányt
     * 
     * @return BungeeMain
     */
    public static BungeeMain getPlugin(){
        return plugin;
    }
    
}
