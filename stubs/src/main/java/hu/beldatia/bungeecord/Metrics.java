// Stand-in for the statistics library the BungeeCord plugin starts (see host.Metrics).
package hu.beldatia.bungeecord;

import java.io.IOException;

import net.md_5.bungee.api.plugin.Plugin;

public class Metrics extends host.Metrics {

    public Metrics(Plugin plugin) throws IOException {
        super(plugin.getLogger());
    }
}
