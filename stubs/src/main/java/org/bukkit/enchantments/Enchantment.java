// Stand-in for Bukkit's Enchantment: a named enchantment, found again by its name.
package org.bukkit.enchantments;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Enchantment {
    private static final Map<String, Enchantment> BY_NAME = new ConcurrentHashMap<String, Enchantment>();
    private final String name;

    public Enchantment(String name) {
        this.name = name;
        BY_NAME.put(name, this);
    }

    public String getName() {
        return name;
    }

    public static Enchantment getByName(String name) {
        return BY_NAME.get(name);
    }
}
