/*
 * On the client, at the end of each client tick, reads the current camera type and sends its
 * ordinal to the server in a ClientPerspectivePacket. A packet goes out whenever the ordinal
 * differs from the last one sent, and also on every 20th counted tick, so the server is refreshed
 * even when nothing changes.
 */
package com.example.alexhorror.client;

import com.example.alexhorror.network.ClientPerspectivePacket;
import com.example.alexhorror.network.ModNetwork;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Saadab kliendi kaameravaate serverile.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class RightBehindYouClientTracker {

    private static int tickCounter = 0;
    /**
     * Starts at -1, which no enum ordinal can equal, so the first counted tick always sends.
     */
    private static int lastCameraType = -1;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handling only the END phase limits sending to at most once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        if (mc.m_91104_()) return;

        CameraType currentCamera = mc.f_91066_.m_92176_();
        int camOrdinal = currentCamera.ordinal();

        // Only ticks that pass the guards above are counted, so skipped ticks delay the forced
        // 20-tick resend.
        tickCounter++;

        // Saada kui kaameravaade muutus; iga 20 ticki järel saadab igal juhul (turvavõrk)
        if (camOrdinal != lastCameraType || tickCounter % 20 == 0) {
            ModNetwork.CHANNEL.sendToServer(new ClientPerspectivePacket(camOrdinal));
            lastCameraType = camOrdinal;
        }
    }
}
