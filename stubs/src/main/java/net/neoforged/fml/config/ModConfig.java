// Stand-in for NeoForge's net.neoforged.fml.config.ModConfig: a registered config (type, spec, mod id, file name).
package net.neoforged.fml.config;

import java.util.Locale;

public class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final String modId;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return modId;
    }

    /** e.g. "hatate-server.toml". */
    public String getFileName() {
        return fileName;
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
