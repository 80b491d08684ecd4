package hu.beldatia.common;

public class Permissions {

    /**
     * @return String: az admin jogosultság
     */
    public static String getAdminPerm() {
        // The admin permission string, kept in one place.
        return "minemarket.admin";
    }
}
