/*
 * Loads version.yml through the shared resource handler, disables the plugin when the version in
 * its plugin.yml differs from the version held in DataStore, then rewrites the stored
 * Plugin-version whenever it differs from that DataStore value.
 */
package hu.beldatia.bukkit.managers;

import hu.beldatia.bukkit.BukkitMain;
import hu.beldatia.bukkit.ResourceHandler;
import hu.beldatia.common.DataStore;

import org.bukkit.Bukkit;

public class VersionManager extends ResourceHandler {
    
    public VersionManager() {
        super("version.yml");
        // The comparison runs first, but the sync runs regardless, so version.yml is still updated
        // even when the plugin has just been disabled.
        versionComparison();
        syncVersionConfig();
    }
    
    /**
     * Összehasonlítja a plugin.yml verzióját a rögzített plugin verzióval,
     * eltérés esetén letiltja a plugint
     */
    private void versionComparison(){
        double pluginVersion = Double.valueOf(BukkitMain.getPlugin().getDescription().getVersion());
        if(pluginVersion != DataStore.getPluginVersion()){
            LoggerManager.coloredWarning("Helytelen plugin verzió ( módosított plugin.yml )");
            Bukkit.getServer().getPluginManager().disablePlugin(BukkitMain.getPlugin());
        }
    }
    
    /**
     * Verziókat szinkronizálja
     */
    private void syncVersionConfig(){
        Double version = getResourceConfig().getDouble("Plugin-version");
        if(version != DataStore.getPluginVersion()){
            getResourceConfig().set("Plugin-version",DataStore.getPluginVersion());
            save();
        }
    }
    
}
