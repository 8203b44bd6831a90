// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.ClientTickEvent (only Post, which the host posts
// on NeoForge.EVENT_BUS at the end of each client tick).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    public static class Post extends ClientTickEvent {
    }
}
