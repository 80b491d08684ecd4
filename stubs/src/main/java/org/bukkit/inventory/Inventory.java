// Stand-in for Bukkit's Inventory: a titled row of slots.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class Inventory {
    private final String name;
    private final ItemStack[] contents;

    public Inventory(int size, String name) {
        this.name = name;
        this.contents = new ItemStack[size];
    }

    public int getSize() {
        return contents.length;
    }

    public String getName() {
        return name;
    }

    public synchronized ItemStack getItem(int index) {
        return contents[index];
    }

    public synchronized void setItem(int index, ItemStack item) {
        contents[index] = item;
    }

    /** Puts each item into the first empty slot; @return the items that did not fit, by argument index */
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<Integer, ItemStack>();
        for (int i = 0; i < items.length; i++) {
            int slot = firstEmpty();
            if (slot < 0) {
                leftover.put(i, items[i]);
            } else {
                // Each item takes a whole empty slot; unlike Bukkit, nothing merges into a
                // matching stack or splits by max stack size.
                contents[slot] = items[i];
            }
        }
        return leftover;
    }

    private int firstEmpty() {
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] == null || contents[i].getType() == Material.AIR) {
                return i;
            }
        }
        return -1;
    }

    public synchronized ItemStack[] getContents() {
        return contents.clone();
    }

    public synchronized void clear() {
        java.util.Arrays.fill(contents, null);
    }
}
