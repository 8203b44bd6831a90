// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.ViewportEvent (only what the mods call).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ViewportEvent extends Event {
    public static class ComputeFov extends ViewportEvent {
        private double fov;

        /** Host: posted each frame with the base FOV; the result is read back. */
        public ComputeFov(double fov) { this.fov = fov; }

        public double getFOV() { return fov; }

        public void setFOV(double fov) { this.fov = fov; }
    }
}
