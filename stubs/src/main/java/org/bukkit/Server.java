// Stand-in for the Minecraft server behind Bukkit's Server interface: an in-memory server with
// a scheduler, plugins, commands, one world and the players that join it.
package org.bukkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Bukkit's Server is an interface; this class is one in-memory server instead. Only the world
 * named world exists, getPort always gives 25565 and getVersion a fixed text. createInventory
 * ignores its owner. getPlayer returns the first prefix match it meets rather than the closest
 * one. join and quit take the place of real connections.
 */
public class Server {
    private final Logger logger = Logger.getLogger("Minecraft");
    private final BukkitScheduler scheduler = new BukkitScheduler(logger);
    private final PluginManager pluginManager = new PluginManager(this);
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, World> worlds = new ConcurrentHashMap<String, World>();
    private final Map<String, Player> players = new ConcurrentHashMap<String, Player>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<String, PluginCommand>();

    public Server() {
        worlds.put("world", new World("world"));
    }

    public Logger getLogger() {
        return logger;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public String getVersion() {
        return "stand-in server (Bukkit API)";
    }

    public String getIp() {
        return "";
    }

    public int getPort() {
        return 25565;
    }

    public String getUpdateFolder() {
        return "update";
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new Inventory(size, title);
    }

    /** A player joins the server. */
    public void join(Player player) {
        players.put(player.getName().toLowerCase(), player);
        player.setOnline(true);
    }

    /** A player leaves the server. */
    public void quit(Player player) {
        players.remove(player.getName().toLowerCase());
        player.setOnline(false);
    }

    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase());
    }

    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        for (Player player : players.values()) {
            if (player.getName().toLowerCase().startsWith(name.toLowerCase())) {
                return player;
            }
        }
        return null;
    }

    public Map<String, PluginCommand> getCommandMap() {
        return commands;
    }

    /** Runs a command line as the sender (say is the server's own); an unknown command is answered, as on the server. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" +");
        if (parts[0].equalsIgnoreCase("say")) {
            String message = "[" + sender.getName() + "] " + commandLine.trim().substring(3).trim();
            console.sendMessage(message);
            for (Player player : players.values()) {
                player.sendMessage(message);
            }
            return true;
        }
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        return command.execute(sender, parts[0], args);
    }
}
