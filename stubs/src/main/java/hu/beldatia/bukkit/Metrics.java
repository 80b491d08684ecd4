// Stand-in for the statistics library the Bukkit plugin starts (see host.Metrics).
package hu.beldatia.bukkit;

import java.io.IOException;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class Metrics extends host.Metrics {

    public Metrics(Plugin plugin) throws IOException {
        super(Logger.getLogger("Minecraft"));
    }
}
