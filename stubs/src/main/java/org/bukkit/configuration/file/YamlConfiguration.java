// Stand-in for Bukkit's YamlConfiguration: loads a YAML file (a missing or broken one gives an empty configuration).
package org.bukkit.configuration.file;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception ex) {
            // A missing file is reported here too. Bukkit ignores a missing file.
            System.err.println("Cannot load " + file + ": " + ex);
        }
        return config;
    }
}
