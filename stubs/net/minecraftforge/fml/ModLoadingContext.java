// Stand-in for Forge's net.minecraftforge.fml.ModLoadingContext: collects the mod's configs and extension points.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Supplier<?>> extensionPoints = new ConcurrentHashMap<>();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, fileName));
    }

    public <T> void registerExtensionPoint(Class<? extends T> point, Supplier<T> extension) {
        extensionPoints.put(point, extension);
    }

    /** Host hook: the configs the launcher loads. */
    public List<ModConfig> getConfigs() {
        return List.copyOf(configs);
    }

    /** Host hook: e.g. the config screen factory the mods list opens. */
    public <T> Optional<T> getExtensionPoint(Class<T> point) {
        Supplier<?> supplier = extensionPoints.get(point);
        return supplier == null ? Optional.empty() : Optional.of(point.cast(supplier.get()));
    }
}
