/*
 * Bukkit-side logging front end: the constructor hands the "Minecraft" logger to SuperLogger, and
 * the static methods pass through to SuperLogger, print red text to the server console, or append
 * to a file in the plugin's data folder.
 */
package hu.beldatia.bukkit.managers;

import hu.beldatia.bukkit.BukkitMain;
import hu.beldatia.bukkit.Settings;
import hu.beldatia.common.FileLogger;
import hu.beldatia.common.SuperLogger;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

public class LoggerManager extends SuperLogger {

    private static final Logger LOGGER = Logger.getLogger("Minecraft");
    public LoggerManager() {
        super(LOGGER);
    }

    public static void info(String message) {
        SuperLogger.info(message);
    }

    public static void debugInfo(String message) {
        SuperLogger.debugInfo(message);
    }

    public static void warning(String message) {
        SuperLogger.warning(message);
    }

    public static void coloredWarning(String message) {
        Bukkit.getConsoleSender().sendMessage(ChatColor.RED + message);
    }

    public static void fileLog(String message) {
        File dataFolder = BukkitMain.getPlugin().getDataFolder();
        // The log rotation setting decides whether FileLogger's rotating or plain file writer is
        // used.
        if (Settings.isLogRotation()) {
            FileLogger.rlog(dataFolder, message);
        } else {
            FileLogger.log(dataFolder, message);
        }
    }
}
