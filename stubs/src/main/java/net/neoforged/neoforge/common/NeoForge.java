// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForge: the game event bus (a real bus from net.neoforged:bus).
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    /** Not final: the host builds a fresh bus on each start (tests restart the host in one JVM). */
    public static IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {}

    /** Host-only: replaces the game bus with a fresh one. */
    public static void reset() {
        EVENT_BUS = BusBuilder.builder().build();
    }
}
