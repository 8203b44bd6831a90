// Stand-in for NeoForge's net.neoforged.fml.config.IConfigSpec.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    /** Host-only: reads the TOML file (written with defaults when missing) and corrects bad values. */
    void loadOrCreate(Path tomlFile);
}
