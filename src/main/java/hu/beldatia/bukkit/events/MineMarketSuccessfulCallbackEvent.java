/*
 * Bukkit event carrying a callback id and the date it completed; CallbackManager fires it on the
 * main thread and also logs it in its own handler.
 */
package hu.beldatia.bukkit.events;

import java.util.Date;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class MineMarketSuccessfulCallbackEvent extends  Event{
    
    /**
     * Static so every instance and the static getHandlerList share one list.
     */
    private static final HandlerList handlers = new HandlerList();
    private String id;
    private Date date;
    
    public MineMarketSuccessfulCallbackEvent(String id, Date date)
    {
        this.id = id;
        this.date = date;
    }
 
    @Override
    public HandlerList getHandlers(){
        return handlers;
    }
    
    public static HandlerList getHandlerList(){
        return handlers;
    }
    
    public String getId()
    {
        return this.id;
    }
    
    public Date getDate()
    {
        return this.date;
    }
}
