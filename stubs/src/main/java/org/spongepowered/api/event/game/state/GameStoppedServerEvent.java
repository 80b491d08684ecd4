// Stand-in for SpongeAPI's GameStoppedServerEvent: the server has stopped.
package org.spongepowered.api.event.game.state;

public class GameStoppedServerEvent {
}
