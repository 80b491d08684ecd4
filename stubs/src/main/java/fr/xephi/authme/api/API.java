// Stand-in for the AuthMe plugin's API (a sign-in service): nobody is logged in unless a test's own call says so.
package fr.xephi.authme.api;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class API {
    private static final Set<String> loggedIn = ConcurrentHashMap.newKeySet();

    public static boolean isAuthenticated(Player player) {
        return player != null && loggedIn.contains(player.getName());
    }

    /** For tests only: marks the player as logged in or out. */
    public static void setAuthenticated(String playerName, boolean authenticated) {
        if (authenticated) {
            loggedIn.add(playerName);
        } else {
            loggedIn.remove(playerName);
        }
    }
}
