// Stand-in for Forge's net.minecraftforge.fml.config.ModConfig: a config spec bound to its toml file.
package net.minecraftforge.fml.config;

import java.nio.file.Path;

import net.minecraftforge.common.ForgeConfigSpec;

public class ModConfig {
    private final Type type;
    private final ForgeConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, ForgeConfigSpec spec, String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }

    /** Host hook: reads the file in the config directory (if present) and writes it back with every value. */
    public Path load(Path configDir) {
        Path file = configDir.resolve(fileName);
        spec.load(file);
        spec.save(file);
        return file;
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER
    }
}
