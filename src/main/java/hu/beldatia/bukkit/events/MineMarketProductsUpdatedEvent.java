/*
 * Bukkit event that carries the date at which products were updated, which listeners read through
 * getDate.
 */
package hu.beldatia.bukkit.events;

import java.util.Date;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class MineMarketProductsUpdatedEvent extends Event {

    /**
     * Static, so getHandlers and getHandlerList return the same list, as Bukkit's per-class
     * handler lookup requires.
     */
    private static final HandlerList handlers = new HandlerList();
    private Date date;

    public MineMarketProductsUpdatedEvent(Date date) {
        this.date = date;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    public Date getDate() {
        return this.date;
    }
}
