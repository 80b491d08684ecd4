// Stand-in for Bukkit's ItemStack: type, amount, damage, meta and enchantments; it turns into a map
// and back so that it survives a save and a reload of a YAML file.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Equality here is identity, since equals is not overridden; Bukkit compares type, amount,
 * durability and meta.
 */
public class ItemStack implements Cloneable {
    private final Material type;
    private final int amount;
    private final short durability;
    private ItemMeta meta = new ItemMeta();
    private Map<Enchantment, Integer> enchantments = new LinkedHashMap<Enchantment, Integer>();

    public ItemStack(Material type) {
        this(type, 1, (short) 0);
    }

    public ItemStack(Material type, int amount, short durability) {
        this.type = type;
        this.amount = amount;
        this.durability = durability;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    /** @return a copy of the meta; setItemMeta stores it */
    public ItemMeta getItemMeta() {
        // Never null here, even for AIR, where Bukkit gives null.
        return meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? new ItemMeta() : itemMeta.clone();
        // Always true, where Bukkit gives false for meta the type cannot hold.
        return true;
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        enchantments.put(enchantment, level);
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return new LinkedHashMap<Enchantment, Integer>(enchantments);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount, durability);
        copy.meta = meta.clone();
        copy.enchantments = getEnchantments();
        return copy;
    }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        // Bukkit's serialize omits "==", which its YAML writer adds.
        map.put("==", "org.bukkit.inventory.ItemStack");
        map.put("type", type.name());
        map.put("amount", amount);
        map.put("damage", (int) durability);
        if (meta.hasDisplayName()) {
            map.put("name", meta.getDisplayName());
        }
        if (meta.hasLore()) {
            map.put("lore", meta.getLore());
        }
        Map<String, Object> levels = new LinkedHashMap<String, Object>();
        for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet()) {
            levels.put(entry.getKey().getName(), entry.getValue());
        }
        if (!levels.isEmpty()) {
            map.put("enchantments", levels);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> map) {
        ItemStack item = new ItemStack(Material.valueOf((String) map.get("type")), ((Number) map.get("amount")).intValue(),
                ((Number) map.get("damage")).shortValue());
        item.meta.setDisplayName((String) map.get("name"));
        item.meta.setLore((List<String>) map.get("lore"));
        Object levels = map.get("enchantments");
        if (levels instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) levels).entrySet()) {
                Enchantment enchantment = Enchantment.getByName(entry.getKey());
                item.enchantments.put(enchantment != null ? enchantment : new Enchantment(entry.getKey()), ((Number) entry.getValue()).intValue());
            }
        }
        return item;
    }
}
