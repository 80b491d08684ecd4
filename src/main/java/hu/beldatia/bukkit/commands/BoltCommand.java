/*
 * Opens GUIManager's categories inventory for a player, but only under the PRO license. Other
 * licenses get a red refusal, and non-player senders get nothing.
 */
package hu.beldatia.bukkit.commands;

import hu.beldatia.bukkit.Settings;
import hu.beldatia.bukkit.managers.GUIManager;
import hu.beldatia.common.enums.License;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BoltCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender commandSender, Command command, String label, String[] args) {
        if(commandSender instanceof Player) {
            if(Settings.getLicenseType() == License.PRO) {
                Player player = (Player) commandSender;
                player.openInventory(GUIManager.getCategoriesGui());
            } else {
                commandSender.sendMessage(ChatColor.RED + "A bolt menü megnyitása nem engedélyezett");
            }
        }

        // Always returns true, so Bukkit never prints the usage text.
        return true;
    }

}
