/*
 * Bukkit event with no data of its own; both getters return one static HandlerList, the per-class
 * list Bukkit uses to register listeners.
 */
package hu.beldatia.bukkit.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class MineMarketDatabaseUpdatedEvent extends Event {

    private static final HandlerList handlers = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
