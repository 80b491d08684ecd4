// Stand-in for Bukkit's InventoryClickEvent: a player clicks a slot while an inventory is open.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends CancellableEvent {
    private final Player whoClicked;
    private final Inventory inventory;
    private final Inventory clickedInventory;
    private final int slot;

    /** @param clickedInventory the inventory holding the slot, or null for a click outside */
    public InventoryClickEvent(Player whoClicked, Inventory clickedInventory, int slot) {
        this.whoClicked = whoClicked;
        this.inventory = whoClicked.getOpenInventory() != null ? whoClicked.getOpenInventory() : whoClicked.getInventory();
        this.clickedInventory = clickedInventory;
        this.slot = slot;
    }

    /** @return the inventory that was open above the player's own when the click happened */
    public Inventory getInventory() {
        return inventory;
    }

    public Inventory getClickedInventory() {
        return clickedInventory;
    }

    public ItemStack getCurrentItem() {
        return clickedInventory == null ? null : clickedInventory.getItem(slot);
    }

    public Player getWhoClicked() {
        return whoClicked;
    }
}
