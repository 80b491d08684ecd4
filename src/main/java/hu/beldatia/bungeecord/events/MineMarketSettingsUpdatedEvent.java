package hu.beldatia.bungeecord.events;

import net.md_5.bungee.api.plugin.Event;

/**
 * Fired when new settings arrive. The license type, purchase check interval and credit name are
 * fixed at construction and only exposed through getters.
 */
public class MineMarketSettingsUpdatedEvent extends Event {

    private String license;
    private int purchaseCheckInterval;
    private String creditName;

    /**
     * Default creator
     *
     * @param license update license type
     * @param purchaseCheckInterval update purchase check interval
     * @param creditName update credit name
     */
    public MineMarketSettingsUpdatedEvent(String license, int purchaseCheckInterval, String creditName) {
        this.license = license;
        this.purchaseCheckInterval = purchaseCheckInterval;
        this.creditName = creditName;
    }

    /**
     * @return update license type
     */
    public String getLicense() {
        return license;
    }

    /**
     * @return update purchase check interval
     */
    public int getPurchaseCheckInterval() {
        return purchaseCheckInterval;
    }

    /**
     * @return update credit name
     */
    public String getCreditName() {
        return creditName;
    }
}
