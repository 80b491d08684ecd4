/*
 * Detects at construction whether the AuthMe plugin is present, enabled and provides its API
 * class, storing the result in a static flag that isLoggedIn consults.
 */
package hu.beldatia.bukkit.managers;

import fr.xephi.authme.api.API;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class DependenciesManager {

    private static boolean authmeHooked = false;

    public DependenciesManager() {
        Plugin plugin = Bukkit.getServer().getPluginManager().getPlugin("AuthMe");
        if (plugin != null && plugin.isEnabled()) {
            try {
                // Loading the API class by name confirms the installed AuthMe version provides it
                // before anything calls into it.
                Class.forName("fr.xephi.authme.api.API");
                authmeHooked = true;
                LoggerManager.info("AuthMe inicializálva");
            } catch (ClassNotFoundException cnfe) {
                authmeHooked = false;
                LoggerManager.info("Az AuthMe inicializálása nem sikerült, mert az AuthMe verziója nem megfelelő");
            }
        } else {
            authmeHooked = false;
            LoggerManager.info("Az AuthMe inicializálása nem sikerült, mert az AuthMe nem található");
        }
    }

    /**
     * Without the hook every name counts as logged in, so checks pass on servers lacking AuthMe.
     */
    public static boolean isLoggedIn(String playerName) {
        if (authmeHooked) {
            return API.isAuthenticated(Bukkit.getPlayer(playerName));
        } else {
            return true;
        }
    }

}
