package hu.beldatia.bungeecord.events;

import java.util.Date;

import net.md_5.bungee.api.plugin.Event;

/**
 * Fired when the product list has been refreshed. It carries the time of that update.
 */
public class MineMarketProductsUpdatedEvent extends Event {

    private Date date;

    /**
     * Default creator
     *
     * @param date update date
     */
    public MineMarketProductsUpdatedEvent(Date date) {
        this.date = date;
    }

    /**
     * @return update date
     */
    public Date getDate() {
        return date;
    }
}
