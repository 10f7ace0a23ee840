/*
 * Shows the update prompt at most once per launch, driven by client ticks while the title screen
 * is open. The first such tick starts HerobreeUpdateChecker.checkAsync, and later ticks poll the
 * future without blocking. Static fields carry this state between ticks. A found update is handed
 * to m_91152_ as a new HerobreeUpdateScreen, and an empty result ends checking for the launch.
 */
package com.example.alexhorror.client;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HerobreeUpdateController {
    /**
     * Non-null only while a started check has not yet been collected.
     */
    private static CompletableFuture<Optional<HerobreeUpdateChecker.UpdateInfo>> pendingCheck;
    private static HerobreeUpdateChecker.UpdateInfo readyUpdate;
    /**
     * Once true, every later tick returns at once, whether an update was shown or none was found.
     */
    private static boolean shownThisLaunch;

    private HerobreeUpdateController() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase passes, so the work runs once per tick.
        if (event.phase != TickEvent.Phase.END || shownThisLaunch) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // A check still pending when the title screen is left keeps running and is collected when
        // the player returns.
        if (!(minecraft.f_91080_ instanceof TitleScreen)) {
            return;
        }

        // Starting before collecting lets the first title-screen tick launch the check.
        startCheckIfNeeded(minecraft);
        collectFinishedCheck();
        if (readyUpdate != null) {
            shownThisLaunch = true;
            minecraft.m_91152_(new HerobreeUpdateScreen(minecraft.f_91080_, readyUpdate));
        }
    }

    private static void startCheckIfNeeded(Minecraft minecraft) {
        if (pendingCheck == null) {
            pendingCheck = HerobreeUpdateChecker.checkAsync(minecraft);
        }
    }

    private static void collectFinishedCheck() {
        if (pendingCheck == null || !pendingCheck.isDone()) {
            return;
        }

        // join cannot block here because isDone was checked, and it does not throw because
        // checkAsync turns every error into empty.
        readyUpdate = pendingCheck.join().orElse(null);
        pendingCheck = null;
        if (readyUpdate == null) {
            shownThisLaunch = true;
        }
    }
}
