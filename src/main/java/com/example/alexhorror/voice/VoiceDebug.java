/*
 * Holds one process-wide flag that decides whether the voice subsystem's tagged info and warn
 * messages reach the mod logger, switched at runtime by the voice commands.
 */
package com.example.alexhorror.voice;

import com.example.alexhorror.AlexHorrorMod;

/**
 * Feature-local debug switch and log helpers for voice subsystem troubleshooting.
 */
public final class VoiceDebug {
    /**
     * Volatile, so a change made by a command is seen by other threads calling log or warn without
     * any locking.
     */
    private static volatile boolean enabled = false;

    private VoiceDebug() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * The change is logged even when logging is turned off, so every switch leaves a trace.
     */
    public static void setEnabled(boolean value) {
        enabled = value;
        AlexHorrorMod.LOGGER.info("[VoiceDebug] Logging {}", value ? "enabled" : "disabled");
    }

    /**
     * The tag is prepended to the format string, so "{}" placeholders in message are still filled
     * from args.
     */
    public static void log(String message, Object... args) {
        if (!enabled) {
            return;
        }
        AlexHorrorMod.LOGGER.info("[VoiceDebug] " + message, args);
    }

    public static void warn(String message, Object... args) {
        if (!enabled) {
            return;
        }
        AlexHorrorMod.LOGGER.warn("[VoiceDebug] " + message, args);
    }
}
