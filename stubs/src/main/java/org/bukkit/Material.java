// Stand-in for Bukkit's Material: a few block and item types, looked up by name.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, GRASS, WOOD, CHEST, WALL_SIGN, SIGN_POST, SIGN, ARROW, BOW, DIAMOND, DIAMOND_SWORD, DIAMOND_BLOCK,
    IRON_INGOT, IRON_SWORD, GOLD_INGOT, EMERALD, APPLE, BREAD, BOOK, PAPER, EXP_BOTTLE, NAME_TAG, SKULL_ITEM;

    /** @return the material of that name, or null */
    public static Material getMaterial(String name) {
        try {
            // Case is ignored here, while Bukkit's getMaterial needs the exact name.
            return valueOf(name.toUpperCase());
        } catch (IllegalArgumentException iae) {
            return null;
        }
    }
}
