/*
 * Sponge plugin entry point. On server start it wraps the injected logger in a LoggerManager and
 * obtains Settings from Guice, which runs the config setup. On server stop it clears both static
 * references.
 */
package hu.beldatia.sponge;

import com.google.inject.Inject;
import com.google.inject.Injector;

import hu.beldatia.sponge.managers.LoggerManager;

import org.slf4j.Logger;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.game.state.GameStartedServerEvent;
import org.spongepowered.api.event.game.state.GameStoppedServerEvent;
import org.spongepowered.api.plugin.Plugin;

@Plugin(id = "MineMarket-Universal", name = "MineMarket-Universal", version = "2.9")
public class SpongeMain {
    @Inject
    private Logger logger;
    @Inject
    private Injector injector;
    private static LoggerManager loggerManager;
    private static Settings settings;
    @Listener
    public void onServerStart(GameStartedServerEvent event) {
        loggerManager = new LoggerManager(logger);
        // Going through the injector lets Settings receive its @DefaultConfig file and loader.
        settings = injector.getInstance(Settings.class);
    }
    @Listener
    public void onServerStop(GameStoppedServerEvent event) {
        loggerManager = null;
        settings = null;
    }
}
