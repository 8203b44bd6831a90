// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.server.ServerLifecycleEvent.
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

public abstract class ServerLifecycleEvent extends Event {
}
