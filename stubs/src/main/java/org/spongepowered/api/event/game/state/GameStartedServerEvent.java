// Stand-in for SpongeAPI's GameStartedServerEvent: the server has started.
package org.spongepowered.api.event.game.state;

public class GameStartedServerEvent {
}
