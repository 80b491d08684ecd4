// Stand-in for the Bukkit server program: loads every plugin jar in plugins/ by its plugin.yml
// (data folder plugins/<name>/), enables them, reads console commands from standard input and
// runs them as the console; "stop" disables the plugins and ends.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class BukkitServer {

    public static void main(String[] args) throws Exception {
        Server server = start(new File("plugins"));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.trim().isEmpty()) {
                final String command = line.trim();
                server.getScheduler().callOnServerThread(() -> server.dispatchCommand(server.getConsoleSender(), command));
            }
        }
        stop(server);
    }

    /** Starts a server that loads and enables the jars of the folder, in the order of their names. */
    public static Server start(File pluginsFolder) throws Exception {
        Server server = new Server();
        Bukkit.setServer(server);
        File[] jars = pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"));
        if (jars != null) {
            // Ordered by file name only, where Bukkit orders plugins by their declared
            // dependencies.
            Arrays.sort(jars);
            for (File jar : jars) {
                try {
                    server.getPluginManager().loadPlugin(jar);
                } catch (Exception ex) {
                    server.getLogger().log(Level.SEVERE, "Could not load " + jar, ex);
                }
            }
        }
        server.getScheduler().callOnServerThread(() -> {
            for (Plugin plugin : server.getPluginManager().getPlugins()) {
                server.getPluginManager().enablePlugin(plugin);
            }
            return null;
        });
        server.getLogger().info("Done: " + server.getPluginManager().getPlugins().length + " plugin(s)");
        return server;
    }

    public static void stop(Server server) throws Exception {
        server.getScheduler().callOnServerThread(() -> {
            server.getPluginManager().disablePlugins();
            return null;
        });
        server.getScheduler().shutdown();
    }
}
