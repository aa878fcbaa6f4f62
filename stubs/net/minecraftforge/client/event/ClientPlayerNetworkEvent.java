// Stand-in for Forge's ClientPlayerNetworkEvent: the local player's connection to a world; here only leaving it.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    /** The client leaves its world. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
