// Stand-in for Bukkit's CommandSender.
package org.bukkit.command;

/**
 * Fewer methods than Bukkit's.
 */
public interface CommandSender {
    void sendMessage(String message);

    boolean isOp();

    boolean hasPermission(String name);

    String getName();
}
