package com.example.alexhorror;

import net.minecraft.server.level.ServerLevel;

/**
 * ---------------------------------------------------------------------------
 * WeatherController
 * ---------------------------------------------------------------------------
 * Influences weather during Alex events.
 *
 * CURRENT SCOPE:
 * - Ensures rain is active (used for "rain" event)
 *
 * RESULT POLICY:
 * - Always return ControllerResult
 *
 * ---------------------------------------------------------------------------
 */
public final class WeatherController {

    // -----------------------------------------------------------------------
    // WEATHER TUNING
    // -----------------------------------------------------------------------

    /**
     * Clear-weather time passed when starting rain.
     */
    private static final int RAIN_TRANSITION_CLEAR_TICKS = 0;

    /**
     * Rain duration (4 minutes = 4800 ticks).
     */
    private static final int RAIN_DURATION_TICKS = 20 * 60 * 4;

    /**
     * Rain transition time (10 seconds).
     */
    private static final int RAIN_TRANSITION_RAIN_TICKS = 20 * 10;

    private WeatherController() {
        // Utility class
    }

    /**
     * -----------------------------------------------------------------------
     * RAIN EVENT
     * -----------------------------------------------------------------------
     *
     * Ensures rain is active in the overworld.
     *
     * - Starts rain if it is not active
     * - Restarts rain if it is active but still fading in
     *
     * @param level ServerLevel context (used to access server)
     * @param reason Logging reason
     * @return ControllerResult
     */
    public static ControllerResult ensureRain(ServerLevel level, String reason) {

        if (level == null || level.m_7654_() == null) {
            AlexHorrorMod.LOGGER.warn(
                    "[WeatherController] ensureRain failed: invalid level (reason={})",
                    reason
            );
            return ControllerResult.failure("INVALID_LEVEL");
        }

        // -------------------------------------------------------------------
        // ALWAYS TARGET OVERWORLD
        // -------------------------------------------------------------------
        // Weather is inherently overworld-based in Minecraft.
        // Even if event triggers in another dimension, weather must be applied here.
        // -------------------------------------------------------------------
        ServerLevel overworld = level.m_7654_().m_129783_();

        if (overworld == null) {
            AlexHorrorMod.LOGGER.warn(
                    "[WeatherController] ensureRain failed: overworld null (reason={})",
                    reason
            );
            return ControllerResult.failure("NO_OVERWORLD");
        }

        // -------------------------------------------------------------------
        // STATE CHECK
        // -------------------------------------------------------------------
        boolean wasRaining = overworld.m_46471_();
        boolean wasThundering = overworld.m_46470_();

        // -------------------------------------------------------------------
        // APPLY WEATHER
        // -------------------------------------------------------------------
        if (!wasRaining) {
            overworld.m_8606_(
                    RAIN_TRANSITION_CLEAR_TICKS,     // clear-weather time
                    RAIN_DURATION_TICKS,    // duration in ticks
                    true,   // rain ON
                    wasThundering      // keep previous thunder state
            );

            AlexHorrorMod.LOGGER.info(
                    "[WeatherController] Rain started (reason={}, dim={}, thunderingBefore={})",
                    reason,
                    overworld.m_46472_().m_135782_(),
                    wasThundering
            );
        } else {
            // Rain still fading in: restart it with the full duration.
            if (overworld.m_46722_(1.0F) < 1.0F) {
                overworld.m_8606_(
                        RAIN_TRANSITION_CLEAR_TICKS,
                        RAIN_DURATION_TICKS,
                        true,
                        wasThundering
                );
            }

            AlexHorrorMod.LOGGER.info(
                    "[WeatherController] Rain already active (reason={}, dim={}, thundering={})",
                    reason,
                    overworld.m_46472_().m_135782_(),
                    wasThundering
            );
        }

        return ControllerResult.success();
    }
}
