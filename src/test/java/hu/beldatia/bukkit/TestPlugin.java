/*
 * A helper plugin class that tests package into jars using descriptor(name). Under the name
 * PurchaseBlocker it registers itself as a listener and cancels the purchase-processing event;
 * under any name it wires the declared shopdown command to the static onShopDown hook. Tests
 * assign the hook on their own thread, and the command runs it on the server thread, hence
 * volatile.
 */
package hu.beldatia.bukkit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Another plugin on the test server, loaded from a jar the test writes: as "PurchaseBlocker" it cancels
 * every MineMarket purchase event; its "shopdown" command runs the test's hook.
 */
public class TestPlugin extends JavaPlugin implements Listener, CommandExecutor {
    static volatile Runnable onShopDown;

    @Override
    public void onEnable() {
        if (getName().equals("PurchaseBlocker")) {
            getServer().getPluginManager().registerEvents(this, this);
        }
        // getCommand returns null for a command the descriptor does not declare.
        if (getCommand("shopdown") != null) {
            getCommand("shopdown").setExecutor(this);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onEvent(Event event) {
        // The event is matched by name, because its class lives in the other plugin's loader;
        // LOWEST priority lets this handler run first.
        if (event.getEventName().equals("MineMarketPurchaseProcessingEvent")) {
            ((Cancellable) event).setCancelled(true);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        onShopDown.run();
        return true;
    }

    static String descriptor(String name) {
        // The YAML descriptor points main at this class and declares shopdown with no options.
        return "name: " + name + "\nmain: " + TestPlugin.class.getName() + "\nversion: '1'\ncommands:\n  shopdown: {}\n";
    }
}
