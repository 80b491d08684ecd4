package hu.beldatia.bukkit;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * ResourceHandler is a custom configuration file
 * which takes in any filename, if it doesn't exist, it will copy the resource from
 * the jar and save it to dataFolder/fileName. It then loads the file.
 */
public class ResourceHandler {
    private File resourceFile;
    private FileConfiguration resourceConfig;

    /**
     * Constructor which copies the file from the jar if it doesn't exist on the file system.
     *
     * @param fileName The path and name of the file in the jar's resources
     */
    public ResourceHandler(String fileName) {

        // The path is relative to the plugin's data folder. It needs BukkitMain.getPlugin() to be
        // set, so it only works once onEnable has begun.
        resourceFile = new File(BukkitMain.getPlugin().getDataFolder(), fileName);
        if(!resourceFile.exists()) {
            // With replace set to false, an existing file is never overwritten. Bukkit throws
            // IllegalArgumentException if fileName is not a resource in the jar.
            BukkitMain.getPlugin().saveResource(fileName, false);
        }

        // Bukkit's loadConfiguration does not throw on unreadable YAML. It logs the problem and
        // returns an empty configuration.
        resourceConfig = YamlConfiguration.loadConfiguration(resourceFile);

    }

    /**
     * Save the configuration file back to the file system.
     */
    public void save() {
        try {
            getResourceConfig().save(getResourceFile());
        }
        catch(IOException ioex) {
            // A failed save is only printed; the caller is not told.
            ioex.printStackTrace();
        }
    }

    /**
     * Get the file backing this ResourceHandler.
     * @return the ResourceHandler's File
     */
    public File getResourceFile() {
        return resourceFile;
    }

    /**
     * Get the loaded configuration for this ResourceHandler.
     * @return The ResourceHandler's FileConfiguration
     */
    public FileConfiguration getResourceConfig() {
        return resourceConfig;
    }
}
