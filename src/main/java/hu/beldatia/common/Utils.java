package hu.beldatia.common;

import hu.beldatia.common.enums.License;

public class Utils {

    /**
     * @return boolean: true, ha a szöveg egész szám
     */
    public static boolean isValidNumber(String text) {
        try {
            // True only within int range, e.g. "2147483648" gives false. A leading sign is
            // accepted and null gives false.
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * A bolt a licencet a License konstans sorszámaként küldi
     *
     * @return License: a licenc, ismeretlen szövegnél UNKNOWN
     */
    public static License calculateLicenseType(String license) {
        for (License type : License.values()) {
            // Text comparison, so "01" or " 1" match nothing and give UNKNOWN. Reordering the
            // License constants changes which number maps to which license.
            if (String.valueOf(type.ordinal()).equals(license)) {
                return type;
            }
        }
        return License.UNKNOWN;
    }
}
