package hu.beldatia.common;

import hu.beldatia.common.enums.License;

/**
 * A Bukkit és a BungeeCord beállítások közös mezői
 */
public class SuperSettings {
    protected static String secretKey;
    protected static boolean debugMode;
    protected static boolean logRotation;
    /**
     * Static fields: one value shared by the whole process. The license stays UNKNOWN until one is
     * set.
     */
    protected static License licenseType = License.UNKNOWN;
    /**
     * Vásárlás lekérési idő (mp), amíg a bolt mást nem küld
     */
    protected static int purchaseCheckInterval = 60;
    protected static String creditName = "";
}
