/*
 * Handles /minemarket by its first argument, matched ignoring case. help and info print fixed
 * text, while secret-key, debug, report and save-itemstack require operator status or the admin
 * permission from Permissions. Setting changes go through the Settings setters, which also save
 * config.yml. Reports go to DiagnosticsManager and saved items to GUIManager. Unknown subcommands
 * produce no output.
 */
package hu.beldatia.bukkit.commands;

import hu.beldatia.bukkit.Settings;
import hu.beldatia.bukkit.managers.DiagnosticsManager;
import hu.beldatia.bukkit.managers.GUIManager;
import hu.beldatia.common.DataStore;
import hu.beldatia.common.Permissions;
import hu.beldatia.common.Utils;
import hu.beldatia.common.objects.SuperProduct;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MineMarketCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender commandSender, Command command, String label, String[] args) {
        // With no arguments the command is re-dispatched as "minemarket help", so the help text
        // lives in one branch only.
        if(args.length < 1) {
            Bukkit.getServer().dispatchCommand(commandSender, "minemarket help");
            return true;
        }

        String subCommand = args[0];

        // Each branch below checks the sender's rights itself; help and info need none.
        if(subCommand.equalsIgnoreCase("help")) {
            commandSender.sendMessage(ChatColor.DARK_AQUA + "| MineMarket - segítség |");
            commandSender.sendMessage(ChatColor.AQUA + "/minemarket help" + ChatColor.DARK_AQUA + " | " + ChatColor.GRAY + "MineMarket plugin segítségek listázása");
            commandSender.sendMessage(ChatColor.AQUA + "/minemarket info" + ChatColor.DARK_AQUA + " | " + ChatColor.GRAY + "MineMarket információk listázása");
            commandSender.sendMessage(ChatColor.AQUA + "/minemarket secret-key <kulcs>" + ChatColor.DARK_AQUA + " | " + ChatColor.GRAY + "Titkos kulcs beállítása vagy jelenlegi lekérése");
            commandSender.sendMessage(ChatColor.AQUA + "/minemarket debug <true/false>" + ChatColor.DARK_AQUA + " | " + ChatColor.GRAY + "Hibakereső mód be / kikapcsolása");
            commandSender.sendMessage(ChatColor.AQUA + "/minemarket report" + ChatColor.DARK_AQUA + " | " + ChatColor.GRAY + "Diagnosztika készítése");
            commandSender.sendMessage(ChatColor.AQUA + "/minemarket save-itemstack <item-id>" + ChatColor.DARK_AQUA + " | " + ChatColor.GRAY + "Itemstack beállítása egy termékhez");
        } else if(subCommand.equalsIgnoreCase("info")) {
            commandSender.sendMessage(ChatColor.DARK_AQUA + "| MineMarket - info |");
            commandSender.sendMessage(ChatColor.WHITE + " * " + ChatColor.GRAY + "Plugin verzió: " + ChatColor.AQUA + DataStore.getPluginVersion());
            commandSender.sendMessage(ChatColor.WHITE + " * " + ChatColor.GRAY + "MineMarket fejlesztő: " + ChatColor.AQUA + "Example Developer");
            commandSender.sendMessage(ChatColor.WHITE + " * " + ChatColor.GRAY + "MineMarket weboldal: " + ChatColor.AQUA + "www.shop.example");
            commandSender.sendMessage(ChatColor.WHITE + " * " + ChatColor.GRAY + "Elérhetőség: " + ChatColor.AQUA + "support@shop.example");
        } else if(subCommand.equalsIgnoreCase("secret-key")) {
            if(commandSender.isOp() || commandSender.hasPermission(Permissions.getAdminPerm())) {
                // With no value the current key is shown. When a value is given, any further
                // arguments are ignored.
                if(args.length == 1) {
                    commandSender.sendMessage(ChatColor.GRAY + "Jelenlegi titkos kulcs: " + ChatColor.AQUA + Settings.getSecretKey());
                }

                if(args.length > 1) {
                    String secret = args[1];

                    // Only the length is checked. A 40-character value is stored; anything else is
                    // rejected with a pointer to where the key can be found.
                    if(secret.length() == 40) {
                        Settings.setSecretKey(secret);
                        commandSender.sendMessage(ChatColor.GRAY + "Titkos kulcs módosítva");
                    } else {
                        commandSender.sendMessage(ChatColor.RED + "Helytelen titkos kulcs. A titkos kulcsot a " + ChatColor.WHITE + "www.shop.example/admin" + ChatColor.RED + " oldalon, a Plugin menüpontban találod");
                    }
                }
            } else {
                commandSender.sendMessage(ChatColor.RED + "Nincs elegendő jogod a parancs használatához");
            }
        } else if(subCommand.equalsIgnoreCase("debug")) {
            if(commandSender.isOp() || commandSender.hasPermission(Permissions.getAdminPerm())) {
                if(args.length == 1) {
                    if(Settings.isDebugMode()) {
                        commandSender.sendMessage(ChatColor.GRAY + "Hibakereső mód állapota: " + ChatColor.RED + "bekapcsolva");
                    } else {
                        commandSender.sendMessage(ChatColor.GRAY + "Hibakereső mód állapota: " + ChatColor.GREEN + "kikapcsolva");
                    }
                }

                if(args.length > 1) {
                    String value = args[1];

                    // Any letter case is accepted, and Boolean.valueOf also ignores case, so
                    // "TRUE" turns debug mode on and "False" turns it off.
                    if(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                        Settings.setDebugMode(Boolean.valueOf(value));
                        commandSender.sendMessage(ChatColor.GRAY + "Hibakereső mód megváltoztatva");
                    } else {
                        commandSender.sendMessage(ChatColor.RED + "Helytelen érték. A paraméter csak TRUE vagy FALSE lehet.");
                    }
                }
            } else {
                commandSender.sendMessage(ChatColor.RED + "Nincs elegendő jogod a parancs használatához");
            }
        } else if(subCommand.equalsIgnoreCase("diagnostics") || subCommand.equalsIgnoreCase("report")) {
            if(commandSender.isOp() || commandSender.hasPermission(Permissions.getAdminPerm())) {
                if(DiagnosticsManager.getTask() == null) {
                    DiagnosticsManager.getDiagnosticsManager().startDiagnostics(commandSender);
                } else {
                    commandSender.sendMessage(ChatColor.YELLOW + "Diagnosztika készítése folyamatban...");
                }
            }
        } else if(subCommand.equalsIgnoreCase("save-itemstack")) {
            // A player is required because the item comes from their hand. The id must pass
            // Utils.isValidNumber before Integer.valueOf parses it, and rights are checked only
            // after that.
            if(commandSender instanceof Player) {
                Player player = (Player) commandSender;

                if(args.length > 1) {
                    if(Utils.isValidNumber(args[1])) {
                        int id = Integer.valueOf(args[1]);

                        if(commandSender.isOp() || commandSender.hasPermission(Permissions.getAdminPerm())) {
                            SuperProduct superProduct = DataStore.getProduct(id);

                            // Only an unknown product id produces a message. An empty hand (null
                            // or AIR), a console sender, a missing or non-numeric id, or missing
                            // rights all end silently.
                            if(superProduct != null) {
                                if(player.getItemInHand() != null && player.getItemInHand().getType() != Material.AIR) {
                                    GUIManager.saveItemStack(id, player.getItemInHand());
                                    player.sendMessage(ChatColor.YELLOW +  "Item beállítva a következő ID-hez: " + id);
                                }
                            } else {
                                commandSender.sendMessage(ChatColor.RED + "Nincs ilyen ID-vel termék az adatbázisban.");
                            }
                        }
                    }
                }
            }
        }

        // Returning true on every path keeps Bukkit from printing the plugin.yml usage text.
        return true;
    }

}
