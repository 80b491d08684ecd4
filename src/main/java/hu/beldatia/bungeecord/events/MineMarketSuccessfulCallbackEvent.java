package hu.beldatia.bungeecord.events;

import java.util.Date;

import net.md_5.bungee.api.plugin.Event;

public class MineMarketSuccessfulCallbackEvent extends Event {

    private String id;
    /**
     * The caller's Date object is kept and handed out as is, so changing it changes the date this
     * event reports.
     */
    private Date date;

    /**
     * Default creator
     *
     * @param id purchase id
     * @param date callback date
     */
    public MineMarketSuccessfulCallbackEvent(String id, Date date) {
        this.id = id;
        this.date = date;
    }

    /**
     * @return purchase id
     */
    public String getId() {
        return id;
    }

    /**
     * @return callback date
     */
    public Date getDate() {
        return date;
    }
}
