/*
 * Flickers a translucent black rectangle over the HUD or the current screen for up to 60 client
 * ticks, and plays the glitch sound once, on the first visible flash. start resets the shared
 * counters. The tick handler counts down and picks a new alpha at short random intervals. Both
 * render handlers fill the area with the current alpha.
 */
package com.example.alexhorror.client;

import com.example.alexhorror.registry.ModSounds;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", value = {Dist.CLIENT}, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MoonEyesScreenFlicker {
    private static int remainingTicks = 0;
    private static int currentAlpha = 0;
    private static int nextChangeTick = 0;
    private static boolean firstFlashPending = false;
    private static boolean glitchSoundPlayed = false;

    private MoonEyesScreenFlicker() {
    }

    public static void start(int durationTicks) {
        // Clamps the duration to 0..60; for example 100 becomes 60 and -5 becomes 0.
        remainingTicks = Math.max(0, Math.min(60, durationTicks));
        currentAlpha = 0;
        nextChangeTick = 0;
        // Forces the first alpha change to be a flash whenever a duration was given.
        firstFlashPending = remainingTicks > 0;
        glitchSoundPlayed = false;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || remainingTicks <= 0) {
            return;
        }
        --remainingTicks;
        // The final tick clears the alpha so no overlay stays after the countdown.
        if (remainingTicks <= 0) {
            currentAlpha = 0;
            return;
        }
        // Because of the post-decrement, a counter value k causes the next change k+1 ticks later,
        // so the 1..4 drawn below spaces changes 2 to 5 ticks apart.
        if (nextChangeTick-- <= 0) {
            // After the first flash, each change is a flash with a 1-in-4 chance; otherwise the
            // alpha becomes 0.
            boolean showBlackFlash = firstFlashPending || ThreadLocalRandom.current().nextInt(4) == 0;
            firstFlashPending = false;
            // The alpha is drawn from 90 to 180 inclusive.
            currentAlpha = showBlackFlash ? ThreadLocalRandom.current().nextInt(90, 181) : 0;
            nextChangeTick = ThreadLocalRandom.current().nextInt(1, 5);
            if (currentAlpha > 0 && !glitchSoundPlayed) {
                Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_((SoundEvent)ModSounds.GLITCH_EFFECT.get(), 1.0f, 1.0f));
                glitchSoundPlayed = true;
            }
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        // Draws only when f_91080_ is null; otherwise the drawing is left to onRenderScreen.
        if (Minecraft.m_91087_().f_91080_ != null) {
            return;
        }
        MoonEyesScreenFlicker.render(event.getGuiGraphics(), event.getWindow().m_85445_(), event.getWindow().m_85446_());
    }

    @SubscribeEvent
    public static void onRenderScreen(ScreenEvent.Render.Post event) {
        MoonEyesScreenFlicker.render(event.getGuiGraphics(), event.getScreen().f_96543_, event.getScreen().f_96544_);
    }

    private static void render(GuiGraphics graphics, int width, int height) {
        if (currentAlpha <= 0) {
            return;
        }
        // Black with the current alpha in the top byte
        int color = currentAlpha << 24;
        // Fills from (0,0) to width by height; for example alpha 128 gives the color 0x80000000.
        graphics.m_280509_(0, 0, width, height, color);
    }
}
