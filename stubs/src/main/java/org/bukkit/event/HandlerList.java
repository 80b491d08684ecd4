// Stand-in for Bukkit's HandlerList: events declare one; the stand-in PluginManager keeps the handlers.
package org.bukkit.event;

public class HandlerList {
}
