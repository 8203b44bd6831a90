// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.RenderLevelStageEvent (only the stage the mods read).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;

    /** Host: posted for each stage of a frame. */
    public RenderLevelStageEvent(Stage stage) { this.stage = stage; }

    public Stage getStage() { return stage; }

    public static class Stage {
        public static final Stage AFTER_TRANSLUCENT_BLOCKS = new Stage("minecraft:after_translucent_blocks");
        public static final Stage AFTER_LEVEL = new Stage("minecraft:after_level");

        private final String name;

        private Stage(String name) { this.name = name; }

        @Override
        public String toString() { return name; }
    }
}
