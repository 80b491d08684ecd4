/*
 * Cancellable Bukkit event that carries one purchase's delivery data: an id, the command, the
 * player name, whether the player must be online, a slot count and who runs the command. The
 * constructor sets these fields and no setter changes them afterwards. Only the cancelled flag
 * changes, through setCancelled, so listeners can veto the purchase before anything acts on it.
 */
package hu.beldatia.bukkit.events;

import hu.beldatia.common.enums.RunAs;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class MineMarketPurchaseProcessingEvent extends Event implements Cancellable {

    /**
     * Static and shared by all instances, because Bukkit finds listeners through the static
     * getHandlerList.
     */
    private static final HandlerList handlers = new HandlerList();
    /**
     * Starts false, so the purchase goes ahead unless a listener cancels it.
     */
    private boolean cancelled;
    private String id;
    private String command;
    private String playerName;
    /**
     * Boxed, so it can hold null, and isRequiredOnline returns it without unboxing; a caller that
     * unboxes a null value gets a NullPointerException.
     */
    private Boolean requiredOnline;
    private int requiredSlot;
    private RunAs runAs;

    public MineMarketPurchaseProcessingEvent(String id, String command, String playerName, Boolean requiredOnline, int requiredSlot, RunAs runAs) {
        this.id = id;
        this.command = command;
        this.playerName = playerName;
        this.requiredOnline = requiredOnline;
        this.requiredSlot = requiredSlot;
        this.runAs = runAs;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public String getId() {
        return id;
    }

    public String getCommand() {
        return command;
    }

    public String getPlayerName() {
        return playerName;
    }

    public Boolean isRequiredOnline() {
        return requiredOnline;
    }

    public int getRequiredSlot() {
        return requiredSlot;
    }

    public RunAs getRunAs() {
        return runAs;
    }
}
