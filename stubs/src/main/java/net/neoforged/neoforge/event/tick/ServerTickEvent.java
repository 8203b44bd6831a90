// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.tick.ServerTickEvent (the host posts Post every tick).
package net.neoforged.neoforge.event.tick;

import net.neoforged.bus.api.Event;

public abstract class ServerTickEvent extends Event {
    public static class Post extends ServerTickEvent {
    }
}
