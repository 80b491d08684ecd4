// Stand-in for Bukkit's Player: a name, op state, permissions, an inventory, the item in hand,
// the inventory view it has open, and the messages it was sent.
package org.bukkit.entity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class Player implements CommandSender {
    private final String name;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<String, Boolean>();
    private final List<String> messages = new CopyOnWriteArrayList<String>();
    private final Inventory inventory = new Inventory(36, "container.inventory");
    private volatile boolean op;
    private volatile boolean online;
    private volatile ItemStack itemInHand;
    private volatile Inventory openInventory;

    public Player(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
    }

    /** @return what the player was sent so far */
    public List<String> getMessages() {
        return messages;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** A permission set for the player counts; one nobody set is an op's, as on Bukkit. */
    @Override
    public boolean hasPermission(String permission) {
        Boolean value = permissions.get(permission);
        return value != null ? value : op;
    }

    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
    }

    public void setItemInHand(ItemStack itemInHand) {
        this.itemInHand = itemInHand;
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
    }

    /** @return the inventory shown above the player's own, or null */
    public Inventory getOpenInventory() {
        // Null when nothing is open. Bukkit's open view is never null.
        return openInventory;
    }

    public void closeInventory() {
        openInventory = null;
    }
}
