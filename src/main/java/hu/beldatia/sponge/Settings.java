/*
 * Guice builds this settings object from Sponge's per-plugin default config file and loader. On
 * first run it creates that file and fills it from the bundled /config.conf. It then reads
 * Secret-key into the inherited secretKey field.
 */
package hu.beldatia.sponge;

import com.google.inject.Inject;

import hu.beldatia.common.SuperSettings;

import java.io.File;
import java.net.URL;

import ninja.leaping.configurate.ConfigurationNode;
import ninja.leaping.configurate.commented.CommentedConfigurationNode;
import ninja.leaping.configurate.hocon.HoconConfigurationLoader;
import ninja.leaping.configurate.loader.ConfigurationLoader;

import org.spongepowered.api.service.config.DefaultConfig;

public class Settings extends SuperSettings {
    private static Settings settings;
    private File defaultConfig;
    private ConfigurationLoader<CommentedConfigurationNode> configManager;

    @Inject
    public Settings(@DefaultConfig(sharedRoot = false) File defaultConfig,
            @DefaultConfig(sharedRoot = false) ConfigurationLoader<CommentedConfigurationNode> configManager) {
        this.defaultConfig = defaultConfig;
        this.configManager = configManager;
        // Each construction overwrites this static reference with the newest instance.
        settings = this;
        URL jarConfigFile = getClass().getResource("/config.conf");
        // Reads the defaults bundled in the jar and is used only when seeding a missing file.
        ConfigurationLoader<CommentedConfigurationNode> loader = HoconConfigurationLoader.builder().setURL(jarConfigFile).build();
        ConfigurationNode config;
        try {
            // Seed a missing config file with the defaults bundled in the jar
            if (!defaultConfig.exists()) {
                defaultConfig.createNewFile();
                config = configManager.load();
                // The freshly created file loads as an empty node, so merging copies every bundled
                // default into it.
                config.mergeValuesFrom(loader.load());
                configManager.save(config);
            }
            // Read after seeding so a new install picks up the bundled value; an absent key yields
            // null.
            secretKey = configManager.load().getNode("Secret-key").getString();
        } catch (Exception e) {
            // Failures are only printed, leaving secretKey unset.
            e.printStackTrace();
        }
    }
}
