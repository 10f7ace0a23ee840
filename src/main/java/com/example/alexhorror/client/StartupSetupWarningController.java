/*
 * Opens a warning screen over the title screen once per launch, unless the file
 * alexhorror-startup-warning.properties in the game directory's config folder contains the disable
 * marker. onClientTick checks this on each END tick and sets shownThisLaunch before opening the
 * screen, so it never opens twice in one launch. disableFutureWarnings writes the marker that
 * shouldShowWarning checks on later launches.
 */
package com.example.alexhorror.client;

import com.example.alexhorror.AlexHorrorMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StartupSetupWarningController {
    /**
     * This is matched with contains, so other text in the file does not stop the check.
     */
    private static final String DISABLED_MARKER = "doNotShowAgain=true";
    private static final String WARNING_STATE_FILE = "alexhorror-startup-warning.properties";
    private static boolean shownThisLaunch;

    private StartupSetupWarningController() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || shownThisLaunch) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (!(minecraft.f_91080_ instanceof TitleScreen) || !shouldShowWarning(minecraft)) {
            return;
        }

        shownThisLaunch = true;
        minecraft.m_91152_(new StartupSetupWarningScreen(minecraft.f_91080_));
    }

    public static void disableFutureWarnings() {
        Path stateFile = warningStateFile(Minecraft.m_91087_());
        try {
            // Creates the config folder if it is missing. The write replaces any earlier contents
            // of the file.
            Files.createDirectories(stateFile.getParent());
            Files.writeString(stateFile, DISABLED_MARKER + System.lineSeparator(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            AlexHorrorMod.LOGGER.warn("Failed to persist Alex startup warning preference", e);
        }
    }

    private static boolean shouldShowWarning(Minecraft minecraft) {
        Path stateFile = warningStateFile(minecraft);
        try {
            // A missing file shows the warning. A file that cannot be read also shows it, through
            // the catch below.
            return !Files.exists(stateFile) || !Files.readString(stateFile, StandardCharsets.UTF_8).contains(DISABLED_MARKER);
        } catch (IOException e) {
            AlexHorrorMod.LOGGER.warn("Failed to read Alex startup warning preference", e);
            return true;
        }
    }

    private static Path warningStateFile(Minecraft minecraft) {
        return minecraft.f_91069_.toPath().resolve("config").resolve(WARNING_STATE_FILE);
    }
}
