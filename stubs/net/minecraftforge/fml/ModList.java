// Stand-in for Forge's net.minecraftforge.fml.ModList: reports the mods the launcher declared loaded.
package net.minecraftforge.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    /** Host hook: the launcher declares a mod present (version from its mods.toml) or absent (version null). */
    public void setLoaded(String modId, String version) {
        if (version == null) {
            mods.remove(modId);
        } else {
            mods.put(modId, new ModContainer(version));
        }
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }
}
