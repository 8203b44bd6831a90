// Stand-in for NeoForge's net.neoforged.fml.ModContainer: the mod's id and the configs it registered (read by the host).
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

public class ModContainer {
    private final String modId;
    private final Map<ModConfig.Type, List<ModConfig>> configs = new EnumMap<>(ModConfig.Type.class);

    public ModContainer(String modId) {
        this.modId = modId;
    }

    /** File name "<modid>-<type>.toml". */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, modId + "-" + type.extension() + ".toml");
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        configs.computeIfAbsent(type, t -> new ArrayList<>()).add(new ModConfig(spec, fileName));
    }

    /** Host-only: the configs registered with that type. */
    public List<ModConfig> getConfigs(ModConfig.Type type) {
        return List.copyOf(configs.getOrDefault(type, List.of()));
    }
}
