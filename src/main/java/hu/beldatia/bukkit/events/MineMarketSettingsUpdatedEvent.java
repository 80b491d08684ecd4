/*
 * Bukkit event carrying a license string, a purchase check interval and a credit name, all set
 * once in the constructor and exposed read-only through getters.
 */
package hu.beldatia.bukkit.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class MineMarketSettingsUpdatedEvent extends Event {

    /**
     * One list per event class; getHandlers and the static getHandlerList both return it, which
     * Bukkit needs to register listeners.
     */
    private static final HandlerList handlers = new HandlerList();
    private String license;
    private int purchaseCheckInterval;
    private String creditName;

    public MineMarketSettingsUpdatedEvent(String license, int purchaseCheckInterval, String creditName) {
        this.license = license;
        this.purchaseCheckInterval = purchaseCheckInterval;
        this.creditName = creditName;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    public String getLicense() {
        return this.license;
    }

    public int getPurchaseCheckInterval() {
        return this.purchaseCheckInterval;
    }

    public String getCreditName() {
        return this.creditName;
    }
}
