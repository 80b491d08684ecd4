/*
 * Loads version.yml through ResourceHandler, then does two checks in the constructor. It warns
 * when the version in bungee.yml differs from the version fixed in DataStore. It writes that fixed
 * version into version.yml whenever the stored value differs.
 */
package hu.beldatia.bungeecord.managers;

import hu.beldatia.bungeecord.BungeeMain;
import hu.beldatia.bungeecord.ResourceHandler;
import hu.beldatia.common.DataStore;

public class VersionManager extends ResourceHandler {

    /**
     * VersionManager creator
     */
    public VersionManager() {
        // The super call must run first, because both checks below read the loaded resource
        // config.
        super("version.yml");
        versionComparison();
        syncVersionConfig();
    }

    /**
     * Összehasonlítja a bungee.yml verzióját a rögzített plugin verzióval
     */
    private void versionComparison() {
        // Double.valueOf throws NumberFormatException when bungee.yml holds a version that is not
        // numeric.
        double pluginVersion = Double.valueOf(BungeeMain.getPlugin().getDescription().getVersion());
        if (pluginVersion != DataStore.getPluginVersion()) {
            LoggerManager.coloredWarning("Helytelen plugin verzió ( módosított bungee.yml )");
        }
    }

    /**
     * Verziókat szinkronizálja
     */
    private void syncVersionConfig() {
        // Saves only on a mismatch, so a file that is already current is not rewritten at every
        // start.
        if (getResourceConfig().getDouble("Plugin-version") != DataStore.getPluginVersion()) {
            getResourceConfig().set("Plugin-version", DataStore.getPluginVersion());
            save();
        }
    }
}
