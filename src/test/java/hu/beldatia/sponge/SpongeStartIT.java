/*
 * Starts the plugin jar in a Sponge host with a temporary config folder. The first start writes
 * the config with the default key "-1", and stopping clears the plugin's static settings and
 * logger manager. After the key in the file is edited, a second start reads the new key and leaves
 * it in the file.
 */
package hu.beldatia.sponge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.beldatia.HostTestSupport;

import host.SpongeServer;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start and stop: SpongeMain as the stand-in Sponge server creates it through Guice. */
class SpongeStartIT extends HostTestSupport {
    @TempDir
    File dir;

    @Test
    void configIsCreatedFromTheJarOnceAndItsKeyRead() throws Exception {
        File config = new File(dir, "config/MineMarket-Universal/MineMarket-Universal.conf");
        Object plugin = SpongeServer.start(PLUGIN_JAR, new File(dir, "config"));
        assertTrue(read(config).contains("Secret-key=\"-1\""));
        assertEquals("-1", secretKey(plugin));
        assertNotNull(staticField(plugin, "settings"));
        SpongeServer.stop(plugin);
        // Both static fields are null after stop, so the second start below cannot pick up
        // settings left over from the first.
        assertNull(staticField(plugin, "settings"));
        assertNull(staticField(plugin, "loggerManager"));

        write(config, read(config).replace("Secret-key=\"-1\"", "Secret-key=\"" + KEY + "\""));
        plugin = SpongeServer.start(PLUGIN_JAR, new File(dir, "config"));
        assertEquals(KEY, secretKey(plugin));
        assertTrue(read(config).contains(KEY));
    }

    private static Object secretKey(Object plugin) throws Exception {
        // The class is loaded through the plugin's class loader so that the static `secretKey`
        // read here is the one the plugin's copy of `SuperSettings` holds.
        Field field = plugin.getClass().getClassLoader().loadClass("hu.beldatia.common.SuperSettings").getDeclaredField("secretKey");
        field.setAccessible(true);
        return field.get(null);
    }

    private static Object staticField(Object plugin, String name) throws Exception {
        // Reads a static field of the plugin's main class; `get(null)` works only because the
        // field is static.
        Field field = plugin.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
