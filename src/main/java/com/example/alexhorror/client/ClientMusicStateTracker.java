/*
 * Reports to the server each client tick whether vanilla music is playing. It sends only at the
 * first report, when the state changes, and on every 20th counted tick as a repeat. Music state is
 * read from the client's music manager by reflection, trying two boolean methods and then a
 * private field, and any failure counts as not playing. The static fields carry state across
 * ticks. HomeReplicaSilenceClient is also ticked from here.
 */
package com.example.alexhorror.client;

import com.example.alexhorror.network.ClientMusicStatePacket;
import com.example.alexhorror.network.ModNetwork;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ClientMusicStateTracker {
    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();
    /**
     * Advances only on ticks that pass the player, level and m_91104_ checks, so skipped ticks do
     * not count toward the repeat interval.
     */
    private static int tickCounter = 0;
    private static boolean lastMusicPlaying = false;
    private static boolean initialized = false;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire for both phases, and this check makes the work run once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Runs before the world checks, so it is ticked even when no player or level exists.
        HomeReplicaSilenceClient.tick();

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91104_()) {
            return;
        }

        boolean musicPlaying = detectMusicPlaying(mc);
        tickCounter++;
        // With music steady, packets go out when the counter reaches 20, 40, 60 and so on. A
        // change in state sends one at once, and only first reports and changes are logged.
        if (!initialized || musicPlaying != lastMusicPlaying || tickCounter % 20 == 0) {
            ModNetwork.CHANNEL.sendToServer(new ClientMusicStatePacket(musicPlaying));
            if (!initialized || musicPlaying != lastMusicPlaying) {
                LOGGER.info("[ClientMusicState] updated vanillaMusicPlaying={} player={}", musicPlaying, mc.f_91074_.m_36316_().getName());
            }
            initialized = true;
            lastMusicPlaying = musicPlaying;
        }
    }

    /**
     * Tries isPlayingMusic, then isPlaying, then whether the currentMusic field is non-null. The
     * first usable answer wins.
     */
    private static boolean detectMusicPlaying(Minecraft mc) {
        try {
            Object musicManager = mc.m_91397_();
            if (musicManager == null) {
                return false;
            }

            Boolean methodResult = tryBooleanNoArgMethod(musicManager, "isPlayingMusic");
            if (methodResult != null) {
                return methodResult;
            }
            methodResult = tryBooleanNoArgMethod(musicManager, "isPlaying");
            if (methodResult != null) {
                return methodResult;
            }

            // getDeclaredField searches only the manager's own class, not its superclasses. A
            // missing field throws and is reported as not playing.
            java.lang.reflect.Field currentMusicField = musicManager.getClass().getDeclaredField("currentMusic");
            currentMusicField.setAccessible(true);
            Object currentMusic = currentMusicField.get(musicManager);
            return currentMusic != null;
        } catch (Exception ex) {
            LOGGER.debug("[ClientMusicState] detectMusicPlaying fallback=false: {}", ex.toString());
            return false;
        }
    }

    /**
     * Returns null when the method is absent, throws, or returns something other than a Boolean.
     * Callers take null as a signal to try the next source.
     */
    private static Boolean tryBooleanNoArgMethod(Object target, String methodName) {
        try {
            java.lang.reflect.Method method = target.getClass().getMethod(methodName);
            Object result = method.invoke(target);

            if (!(result instanceof Boolean value)) {
            return null;
        }

            return value;
        } catch (Exception ignored) {
            return null;
        }
    }
}
