/*
 * Decides whether the camera and photo hooks may run: the Exposure mod must be loaded and the
 * ModifyFrameExtraDataEvent class must be present. The class check result is cached after the
 * first look.
 */
package com.example.alexhorror.integration;

import com.example.alexhorror.AlexHorrorMod;

import net.minecraftforge.fml.ModList;

public final class ExposureIntegrationCompat {
    private static final String EXPOSURE_MOD_ID = "exposure";
    private static final String MODIFY_FRAME_EXTRA_DATA_EVENT =
            "io.github.mortuusars.exposure.forge.api.event.ModifyFrameExtraDataEvent";

    /**
     * Null until the first check, then holds the result, so the class lookup and its log line
     * happen at most once.
     */
    private static Boolean cameraExtraDataEventAvailable;

    private ExposureIntegrationCompat() {
    }

    public static boolean isExposureLoaded() {
        return ModList.get().isLoaded(EXPOSURE_MOD_ID);
    }

    public static boolean canUseCameraExtraDataHooks() {
        if (!isExposureLoaded()) {
            return false;
        }
        if (cameraExtraDataEventAvailable != null) {
            return cameraExtraDataEventAvailable;
        }

        boolean available = classExists(MODIFY_FRAME_EXTRA_DATA_EVENT);
        cameraExtraDataEventAvailable = available;
        if (!available) {
            AlexHorrorMod.LOGGER.info("[ExposureCompat] Exposure is present, but {} is missing. Camera/photo Alex hooks are disabled for this Exposure version.",
                    MODIFY_FRAME_EXTRA_DATA_EVENT);
        }
        return available;
    }

    private static boolean classExists(String className) {
        try {
            // Passing false loads the class without running its static initialiser. LinkageError
            // is caught too, so a class that is present but cannot be linked counts as absent.
            Class.forName(className, false, ExposureIntegrationCompat.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }
}
