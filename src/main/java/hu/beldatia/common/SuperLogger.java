/*
 * Static logging facade: constructing it once stores the host's Logger in a static field that
 * every static method uses.
 */
package hu.beldatia.common;

import java.util.logging.Logger;

/**
 * A hostok közös naplózója
 */
public class SuperLogger {
    /**
     * Null until the constructor has run; any log call before that throws NullPointerException.
     */
    private static Logger logger;

    public SuperLogger(Logger logger) {
        SuperLogger.logger = logger;
    }

    public static void info(String message) {
        logger.info(message);
    }

    /**
     * Csak bekapcsolt hibakereső módban ír
     */
    public static void debugInfo(String message) {
        // Reads the shared debug flag at every call, so switching debug mode takes effect at once.
        if (SuperSettings.debugMode) {
            logger.info("[DEBUG] " + message);
        }
    }

    public static void warning(String message) {
        logger.warning(message);
    }
}
