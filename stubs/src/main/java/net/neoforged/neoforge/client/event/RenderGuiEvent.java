// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.RenderGuiEvent (posted each frame in a world).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class RenderGuiEvent extends Event {
    public static class Post extends RenderGuiEvent {
    }
}
