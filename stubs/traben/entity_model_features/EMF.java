// Stand-in for Entity Model Features' traben.entity_model_features.EMF: its config and config file; loads only when the launcher declares the mod (-Dstandin.mods=entity_model_features), as the class is missing otherwise.
package traben.entity_model_features;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

import standin.HostLog;

public final class EMF {
    static {
        // Unlike an absent class, which fails with NoClassDefFoundError, this first fails with
        // ExceptionInInitializerError.
        if (!ModList.get().isLoaded("entity_model_features")) {
            throw new IllegalStateException("Entity Model Features is not installed");
        }
    }

    private static final ConfigHandler CONFIG = new ConfigHandler();

    private EMF() {
    }

    public static ConfigHandler config() {
        return CONFIG;
    }

    public static final class ConfigHandler {
        private final Config config = new Config();

        public Config getConfig() {
            return config;
        }

        public void saveToFile() {
            Path file = FMLPaths.CONFIGDIR.get().resolve("entity_model_features.json");
            try {
                Files.createDirectories(file.getParent());
                Files.writeString(file, "{\n  \"onlyClientPlayerModel\": " + config.onlyClientPlayerModel + "\n}\n");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            HostLog.print("emf", "config saved: onlyClientPlayerModel=" + config.onlyClientPlayerModel);
        }
    }

    public static final class Config {
        public boolean onlyClientPlayerModel = true;
    }
}
