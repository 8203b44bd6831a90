// Stand-in for NeoForge's net.neoforged.fml.config.ModConfig: a registered config (spec, file name).
package net.neoforged.fml.config;

import java.util.Locale;

public class ModConfig {
    private final IConfigSpec spec;
    private final String fileName;

    public ModConfig(IConfigSpec spec, String fileName) {
        this.spec = spec;
        this.fileName = fileName;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    /** e.g. "hatate-server.toml". */
    public String getFileName() {
        return fileName;
    }

    /**
     * Only SERVER here; NeoForge also has COMMON, CLIENT and STARTUP.
     */
    public enum Type {
        SERVER;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
