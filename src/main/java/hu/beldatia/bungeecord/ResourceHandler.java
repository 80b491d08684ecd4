/*
 * Gives each subclass a YAML file in the plugin's data folder, named by the constructor argument.
 * When the file is absent it is created from the bundled resource of the same name. It is loaded
 * once into memory and written back by save(). Subclasses change values through
 * getResourceConfig() and then call save().
 */
package hu.beldatia.bungeecord;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class ResourceHandler {

    /**
     * Forrás fájl neve
     */
    private String fileName;

    /**
     * Forrás fájl
     */
    private File resourceFile;

    /**
     * Forrás YAML konfiguráció
     */
    private Configuration resourceConfig;

    /**
     * Lekérdezi a forrás config fájlt
     *
     * @param fileName
     */
    public ResourceHandler(String fileName) {
        this.fileName = fileName;
        // Files.copy does not create parent directories, so the folder has to exist first.
        if (!BungeeMain.getPlugin().getDataFolder().exists()) {
            BungeeMain.getPlugin().getDataFolder().mkdirs();
        }
        this.resourceFile = new File(BungeeMain.getPlugin().getDataFolder(), fileName);
        try {
            if (!resourceFile.exists()) {
                try (InputStream in = BungeeMain.getPlugin().getResourceAsStream(fileName)) {
                    // Files.copy without options refuses to overwrite, which is why it runs only
                    // when the file is missing.
                    Files.copy(in, resourceFile.toPath());
                }
            }
            this.resourceConfig = ConfigurationProvider.getProvider(YamlConfiguration.class).load(resourceFile);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            // After a failed copy or load, an empty Configuration is used, so getters return their
            // defaults instead of hitting a null field.
            this.resourceConfig = new Configuration();
        }
    }

    /**
     * Módosítások mentése
     */
    public void save() {
        if (!BungeeMain.getPlugin().getDataFolder().exists()) {
            BungeeMain.getPlugin().getDataFolder().mkdirs();
        }
        try {
            // A file deleted since loading is recreated from the bundled resource before the
            // in-memory values overwrite it.
            if (!resourceFile.exists()) {
                try (InputStream in = BungeeMain.getPlugin().getResourceAsStream(fileName)) {
                    Files.copy(in, resourceFile.toPath());
                }
            }
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(resourceConfig, resourceFile);
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
    }

    /**
     * Visszaadja a fájlt
     *
     * @return File
     */
    public File getResourceFile() {
        return resourceFile;
    }

    /**
     * Visszaadja a konfigurációt
     *
     * @return Configuration
     */
    public Configuration getResourceConfig() {
        return resourceConfig;
    }

}
