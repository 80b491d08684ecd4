/*
 * Plugin entry point. On enable it publishes itself as the static instance, builds each manager
 * and Settings, registers seven of them as event listeners, binds the two commands and schedules
 * metrics. On disable it clears every static and instance reference, so getPlugin returns null
 * until the next enable.
 */
package hu.beldatia.bukkit;

import hu.beldatia.bukkit.commands.BoltCommand;
import hu.beldatia.bukkit.commands.MineMarketCommand;
import hu.beldatia.bukkit.managers.BlacklistManager;
import hu.beldatia.bukkit.managers.CallbackManager;
import hu.beldatia.bukkit.managers.DependenciesManager;
import hu.beldatia.bukkit.managers.DiagnosticsManager;
import hu.beldatia.bukkit.managers.GUIManager;
import hu.beldatia.bukkit.managers.LoggerManager;
import hu.beldatia.bukkit.managers.ProductsManager;
import hu.beldatia.bukkit.managers.PurchaseManager;
import hu.beldatia.bukkit.managers.SignManager;
import hu.beldatia.bukkit.managers.UpdateManager;
import hu.beldatia.bukkit.managers.VersionManager;

import java.io.File;
import java.io.IOException;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitMain extends JavaPlugin {
    private static BukkitMain plugin;
    private static LoggerManager loggerManager;
    private static UpdateManager updateManager;
    private BlacklistManager blacklistManager;
    private Settings settings;
    private VersionManager versionManager;
    private PurchaseManager purchaseManager;
    private CallbackManager callbackManager;
    private ProductsManager productsManager;
    private SignManager signManager;
    private DiagnosticsManager diagnosticsManager;
    private GUIManager guiManager;
    private DependenciesManager dependenciesManager;

    /**
     * Metrics are optional: if the Metrics constructor throws IOException the plugin still
     * enables, just without statistics.
     */
    private void initMetrics() {
        try {
            final Metrics metrics = new Metrics(this);

            // Runs once on the server thread, 300 ticks (15 seconds at the nominal 20 ticks per
            // second) after enable.
            getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
                @Override
                public void run() {
                    Metrics.Graph licenseGraph = metrics.createGraph("License");
                    // The plotter's name is the license type read at that moment, so a later
                    // license change does not rename it. Its constant value 1 makes each server
                    // count once under its license.
                    licenseGraph.addPlotter(new Metrics.Plotter(Settings.getLicenseType().name()) {

                        @Override
                        public int getValue() {
                            return 1;
                        }

                    });

                    metrics.start();
                    LoggerManager.info("Metrics inicializálva");
                }
            }, 300L);
        } catch (IOException ignored) {

        }
    }

    @Override
    public void onEnable() {
        // This has to happen first, because the Settings constructor and other code call
        // BukkitMain.getPlugin() while they are being built.
        plugin = this;

        //Init singletons
        loggerManager = new LoggerManager();
        updateManager = new UpdateManager();
        blacklistManager = new BlacklistManager();
        settings = new Settings();
        versionManager = new VersionManager();
        purchaseManager = new PurchaseManager();
        callbackManager = new CallbackManager();
        productsManager = new ProductsManager();
        signManager = new SignManager();
        diagnosticsManager = new DiagnosticsManager();
        guiManager = new GUIManager();
        dependenciesManager = new DependenciesManager();

        //Register events
        getServer().getPluginManager().registerEvents(purchaseManager, this);
        getServer().getPluginManager().registerEvents(callbackManager, this);
        getServer().getPluginManager().registerEvents(productsManager, this);
        getServer().getPluginManager().registerEvents(updateManager, this);
        getServer().getPluginManager().registerEvents(signManager, this);
        getServer().getPluginManager().registerEvents(settings, this);
        getServer().getPluginManager().registerEvents(guiManager, this);

        //Register commands
        this.getCommand("minemarket").setExecutor(new MineMarketCommand());
        this.getCommand("bolt").setExecutor(new BoltCommand());

        initMetrics();
    }

    @Override
    public void onDisable() {
        plugin = null;
        loggerManager = null;
        updateManager = null;
        blacklistManager = null;
        settings = null;
        versionManager = null;
        purchaseManager = null;
        callbackManager = null;
        productsManager = null;
        signManager = null;
        diagnosticsManager = null;
        guiManager = null;
        dependenciesManager = null;
    }

    public static BukkitMain getPlugin() {
        return plugin;
    }

    /**
     * Exposes JavaPlugin's protected getFile(), the plugin's jar, to other classes.
     */
    public File getPluginFile() {
        return this.getFile();
    }
}
