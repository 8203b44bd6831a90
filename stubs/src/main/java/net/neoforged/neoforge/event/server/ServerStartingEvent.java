// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.server.ServerStartingEvent.
package net.neoforged.neoforge.event.server;

public class ServerStartingEvent extends ServerLifecycleEvent {
}
