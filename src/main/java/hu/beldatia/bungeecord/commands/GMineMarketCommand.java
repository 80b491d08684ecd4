/*
 * Handles the proxy-wide gminemarket command by reading the first argument and branching to help
 * text, plugin info, secret-key display or change, debug flag display or change, or a diagnostics
 * run. Help and info are open to any sender. The secret-key, debug and diagnostics/report branches
 * first check the admin permission from Permissions. Settings is read and written directly, so a
 * change takes effect for any code that next reads it.
 */
package hu.beldatia.bungeecord.commands;

import hu.beldatia.bungeecord.Settings;
import hu.beldatia.bungeecord.managers.DiagnosticsManager;
import hu.beldatia.common.DataStore;
import hu.beldatia.common.Permissions;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;

/**
 * The command is registered without a permission, so any sender can run it, and access control
 * happens per subcommand inside execute.
 */
public class GMineMarketCommand extends Command {

    /**
     * GMineMarketCommand creator method
     */
    public GMineMarketCommand() {
        // Registers only the single name "gminemarket" with no aliases, so the help redirect below
        // must use this exact name.
        super("gminemarket");
    }

    /**
     * Command executor method, the admin permission is required for the secret-key, debug and report subcommands
     *
     * @param commandSender message location
     * @param args command arguments
     */
    @Override
    public void execute(CommandSender commandSender, String[] args) {
        if (args.length < 1) {
            // With no arguments, the same sender is made to run "gminemarket help", which
            // re-enters execute with args ["help"] and prints the help list.
            ProxyServer.getInstance().getPluginManager().dispatchCommand(commandSender, "gminemarket help");
            return;
        }
        // Subcommands are matched case-insensitively, and an unrecognised one falls through every
        // branch and gets no reply.
        String subCommand = args[0];
        if (subCommand.equalsIgnoreCase("help")) {
            commandSender.sendMessage(new TextComponent(ChatColor.DARK_AQUA + "| MineMarket - segítség |"));
            commandSender.sendMessage(new TextComponent(ChatColor.AQUA + "/gminemarket help" + ChatColor.DARK_AQUA + " | " + ChatColor.GRAY + "MineMarket plugin segítségek listázása"));
            commandSender.sendMessage(new TextComponent(ChatColor.AQUA + "/gminemarket info" + ChatColor.DARK_AQUA + " | " + ChatColor.GRAY + "MineMarket információk listázása"));
            commandSender.sendMessage(new TextComponent(ChatColor.AQUA + "/gminemarket secret-key <kulcs>" + ChatColor.DARK_AQUA + " | " + ChatColor.GRAY + "Titkos kulcs beállítása vagy jelenlegi lekérése"));
            commandSender.sendMessage(new TextComponent(ChatColor.AQUA + "/gminemarket debug <true/false>" + ChatColor.DARK_AQUA + " | " + ChatColor.GRAY + "Hibakereső mód be / kikapcsolása"));
            commandSender.sendMessage(new TextComponent(ChatColor.AQUA + "/gminemarket report" + ChatColor.DARK_AQUA + " | " + ChatColor.GRAY + "Diagnosztika készítése"));
        } else if (subCommand.equalsIgnoreCase("info")) {
            commandSender.sendMessage(new TextComponent(ChatColor.DARK_AQUA + "| MineMarket - info |"));
            commandSender.sendMessage(new TextComponent(ChatColor.WHITE + " * " + ChatColor.GRAY + "Plugin verzió: " + ChatColor.AQUA + DataStore.getPluginVersion()));
            commandSender.sendMessage(new TextComponent(ChatColor.WHITE + " * " + ChatColor.GRAY + "MineMarket fejlesztő: " + ChatColor.AQUA + "Example Studio"));
            commandSender.sendMessage(new TextComponent(ChatColor.WHITE + " * " + ChatColor.GRAY + "MineMarket weboldal: " + ChatColor.AQUA + "www.store-portal.example"));
            commandSender.sendMessage(new TextComponent(ChatColor.WHITE + " * " + ChatColor.GRAY + "Elérhetőség: " + ChatColor.AQUA + "support@store-portal.example"));
        } else if (subCommand.equalsIgnoreCase("secret-key")) {
            if (commandSender.hasPermission(Permissions.getAdminPerm())) {
                // One argument shows the stored key. Two or more arguments set it from args[1],
                // and any further arguments are ignored.
                if (args.length == 1) {
                    commandSender.sendMessage(new TextComponent(ChatColor.GRAY + "Jelenlegi titkos kulcs: " + ChatColor.AQUA + Settings.getSecretKey()));
                }
                if (args.length > 1) {
                    String secret = args[1];
                    // Only the length is checked, and any 40-character string is accepted: a
                    // 40-character value is stored, while a 39- or 41-character one gets the red
                    // error message and Settings is left unchanged.
                    if (secret.length() == 40) {
                        Settings.setSecretKey(secret);
                        commandSender.sendMessage(new TextComponent(ChatColor.GRAY + "Titkos kulcs módosítva"));
                    } else {
                        commandSender.sendMessage(new TextComponent(ChatColor.RED + "Helytelen titkos kulcs. A titkos kulcsot a " + ChatColor.WHITE + "www.store-portal.example/admin" + ChatColor.RED + " oldalon, a Plugin menüpontban találod"));
                    }
                }
            } else {
                commandSender.sendMessage(new TextComponent(ChatColor.RED + "Nincs elegendő jogod a parancs használatához"));
            }
        } else if (subCommand.equalsIgnoreCase("debug")) {
            if (commandSender.hasPermission(Permissions.getAdminPerm())) {
                if (args.length == 1) {
                    // The current state is coloured red when on and green when off.
                    if (Settings.isDebugMode()) {
                        commandSender.sendMessage(new TextComponent(ChatColor.GRAY + "Hibakereső mód állapota: " + ChatColor.RED + "bekapcsolva"));
                    } else {
                        commandSender.sendMessage(new TextComponent(ChatColor.GRAY + "Hibakereső mód állapota: " + ChatColor.GREEN + "kikapcsolva"));
                    }
                }
                if (args.length > 1) {
                    String value = args[1];
                    // Only "true" or "false", in any letter case, are accepted, so for example
                    // "yes" or "1" leave the setting unchanged.
                    if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                        // Boolean.valueOf ignores case, so "TRUE" becomes true and "False" becomes
                        // false, matching the check above.
                        Settings.setDebugMode(Boolean.valueOf(value));
                        commandSender.sendMessage(new TextComponent(ChatColor.GRAY + "Hibakereső mód megváltoztatva"));
                    } else {
                        commandSender.sendMessage(new TextComponent(ChatColor.RED + "Helytelen érték. A paraméter csak TRUE vagy FALSE lehet."));
                    }
                }
            } else {
                commandSender.sendMessage(new TextComponent(ChatColor.RED + "Nincs elegendő jogod a parancs használatához"));
            }
        } else if (subCommand.equalsIgnoreCase("diagnostics") || subCommand.equalsIgnoreCase("report")) {
            // A sender without the admin permission gets no reply in this branch, unlike
            // secret-key and debug.
            if (commandSender.hasPermission(Permissions.getAdminPerm())) {
                // A new run starts only while DiagnosticsManager.getTask() is null. Otherwise a
                // yellow notice is sent instead of starting another.
                if (DiagnosticsManager.getTask() == null) {
                    DiagnosticsManager.getDiagnosticsManager().startDiagnostics(commandSender);
                } else {
                    commandSender.sendMessage(new TextComponent(ChatColor.YELLOW + "Diagnosztika készítése folyamatban..."));
                }
            }
        }
    }
}
