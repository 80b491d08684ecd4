// Stand-in for the Sponge server program: loads the plugin jar, finds its @Plugin class, creates it
// through a Guice injector that binds the slf4j Logger, the @DefaultConfig config file
// (config/<plugin id>/<plugin id>.conf, its folder made here) and its HOCON loader, then calls its
// @Listener methods with the server-started event, and with the server-stopped event on "stop".
package host;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.TypeLiteral;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import ninja.leaping.configurate.commented.CommentedConfigurationNode;
import ninja.leaping.configurate.hocon.HoconConfigurationLoader;
import ninja.leaping.configurate.loader.ConfigurationLoader;

import org.slf4j.LoggerFactory;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.game.state.GameStartedServerEvent;
import org.spongepowered.api.event.game.state.GameStoppedServerEvent;
import org.spongepowered.api.plugin.Plugin;
import org.spongepowered.api.service.config.DefaultConfig;

public class SpongeServer {

    /** @param args the plugin jar */
    public static void main(String[] args) throws Exception {
        Object plugin = start(new File(args[0]), new File("config"));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null && !line.trim().equals("stop")) {
            System.out.println("Unknown command: " + line.trim());
        }
        stop(plugin);
    }

    /** Loads and creates the plugin with its config under the folder, and tells it the server has started. */
    public static Object start(File jar, File configFolder) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, SpongeServer.class.getClassLoader());
        Class<?> main = findPluginClass(jar, loader);
        String id = main.getAnnotation(Plugin.class).id();
        File configFile = new File(configFolder, id + "/" + id + ".conf");
        configFile.getParentFile().mkdirs();
        ConfigurationLoader<CommentedConfigurationNode> configLoader = HoconConfigurationLoader.builder().setFile(configFile).build();
        Injector injector = Guice.createInjector(binder -> {
            binder.bind(org.slf4j.Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(File.class).annotatedWith(DefaultConfig.class).toInstance(configFile);
            binder.bind(new TypeLiteral<ConfigurationLoader<CommentedConfigurationNode>>() { }).annotatedWith(DefaultConfig.class).toInstance(configLoader);
        });
        Object plugin = injector.getInstance(main);
        post(plugin, new GameStartedServerEvent());
        return plugin;
    }

    public static void stop(Object plugin) throws Exception {
        post(plugin, new GameStoppedServerEvent());
    }

    private static Class<?> findPluginClass(File jar, ClassLoader loader) throws Exception {
        try (JarFile jarFile = new JarFile(jar)) {
            for (JarEntry entry : Collections.list(jarFile.entries())) {
                if (entry.getName().endsWith(".class")) {
                    Class<?> type = Class.forName(entry.getName().replace('/', '.').replace(".class", ""), false, loader);
                    if (type.isAnnotationPresent(Plugin.class)) {
                        return type;
                    }
                }
            }
        }
        throw new IllegalArgumentException("No @Plugin class in " + jar);
    }

    /** Calls the plugin's @Listener methods that take the event. */
    private static void post(Object plugin, Object event) throws Exception {
        // Only the plugin object's own public @Listener methods receive events here; Sponge also
        // delivers them to listeners registered through its event manager.
        for (Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Listener.class) && method.getParameterTypes()[0].isInstance(event)) {
                method.invoke(plugin, event);
            }
        }
    }
}
