package hu.beldatia.bungeecord.managers;

import hu.beldatia.bungeecord.BungeeMain;
import hu.beldatia.bungeecord.Settings;
import hu.beldatia.common.FileLogger;
import hu.beldatia.common.SuperLogger;

import java.io.File;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;

/**
 * Adds console and file logging helpers on top of the plugin's logger.
 */
public class LoggerManager extends SuperLogger {

    /**
     * Resolved when the class loads, so BungeeMain.getPlugin() must already return the plugin the
     * first time this class is used.
     */
    private static final Logger LOGGER = BungeeMain.getPlugin().getLogger();

    /**
     * LoggerManager creator
     */
    public LoggerManager() {
        super(LOGGER);
    }

    /**
     * Send a message to the console in a warning form (RED)
     * @param message message
     */
    public static void coloredWarning(String message) {
        ProxyServer.getInstance().getConsole().sendMessage(new TextComponent(ChatColor.RED + message));
    }

    /**
     * Send a log format message to the plugin folder's log file
     *
     * @param message message
     */
    public static void fileLog(String message) {
        File dataFolder = BungeeMain.getPlugin().getDataFolder();
        // The log rotation setting chooses FileLogger.rlog over log. Both write into the plugin's
        // data folder.
        if (Settings.isLogRotation()) {
            FileLogger.rlog(dataFolder, message);
        } else {
            FileLogger.log(dataFolder, message);
        }
    }
}
