/*
 * Fetches the update descriptor and, when it lists a higher version that the running version may
 * update from, downloads the new jar into the folder that holds the plugin's own jar. Otherwise it
 * only logs why nothing was downloaded.
 */
package hu.beldatia.bungeecord.managers;

import hu.beldatia.bungeecord.BungeeMain;
import hu.beldatia.common.AutoUpdater;
import hu.beldatia.common.DataStore;
import hu.beldatia.common.HttpQuery;

import org.w3c.dom.Document;

public class UpdateManager {

    /**
     * Frissítés keresése, az új verzió a plugin jar mellé kerül
     */
    public static void checkUpdate() {
        Document xml = new HttpQuery("https://market.example/update/universal.xml", 10000).call();
        if (xml == null) {
            LoggerManager.debugInfo("Frissítés ellenőrzése sikertelen");
            return;
        }
        double lastVersion = Double.valueOf(xml.getElementsByTagName("version").item(0).getTextContent());
        String link = xml.getElementsByTagName("link").item(0).getTextContent();
        String autoUpdateFrom = xml.getElementsByTagName("auto_update_from").item(0).getTextContent();
        // Versions are compared as doubles, so with 2.9 running a listed 3.0 goes on to the
        // eligibility check and a listed 2.9 stops here.
        if (lastVersion <= DataStore.getPluginVersion()) {
            LoggerManager.info("Frissítés nem található");
        } else if (autoUpdateFrom.isEmpty() || autoUpdateFrom.contains("all") || autoUpdateFrom.contains(Double.toString(DataStore.getPluginVersion()))) {
            // Reached when auto_update_from is empty, contains "all", or contains the running
            // version as Double.toString gives it, such as "2.9"; contains tests substrings, so a
            // list holding "12.9" also matches 2.9.
            AutoUpdater.downloadUpdate(link, BungeeMain.getPlugin().getFile().getParent());
        } else {
            LoggerManager.debugInfo("A plugin verziója nem megfelelő a frissítéshez");
        }
    }
}
