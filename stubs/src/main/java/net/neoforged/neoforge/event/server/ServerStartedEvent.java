// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.server.ServerStartedEvent.
package net.neoforged.neoforge.event.server;

public class ServerStartedEvent extends ServerLifecycleEvent {
}
