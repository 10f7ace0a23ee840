/*
 * Keeps a client-side grayscale post-processing chain alive on a tick lease and draws it once per
 * frame after the level renders. setGrayscale updates the lease and calls applyGrayscale, which
 * flips grayscaleActive and creates or closes the owned PostChain. onClientTick counts the lease
 * down and disables the effect when it runs out. onRenderLevelStage lazily obtains the chain,
 * resizes it when the window size changes and draws it. All of this shares static state: the
 * active flag, the lease, the chain and its recorded size, where -1 means no chain.
 */
package com.example.alexhorror.client;

import com.example.alexhorror.AlexHorrorMod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid="alexhorror", value={Dist.CLIENT}, bus=Mod.EventBusSubscriber.Bus.FORGE)
public final class MoogCityClientEffects {
    private static final ResourceLocation GRAYSCALE_EFFECT = ResourceLocation.fromNamespaceAndPath("alexhorror", "shaders/post/moog_city_grayscale.json");
    private static boolean grayscaleActive = false;
    private static int grayscaleLeaseTicks = 0;
    private static PostChain grayscaleChain;
    private static int chainWidth;
    private static int chainHeight;

    private MoogCityClientEffects() {
    }

    public static void setGrayscale(boolean enabled) {
        // Passes a duration of 0, which the lease rule raises to 1 tick when enabling.
        MoogCityClientEffects.setGrayscale(enabled, 0);
    }

    public static void setGrayscale(boolean enabled, int durationTicks) {
        Minecraft minecraft = Minecraft.m_91087_();
        AlexHorrorMod.LOGGER.info("[DEBUG-MOOG-GRAY] client packet_received enabled={} durationTicks={} activeBefore={} leaseBefore={} chainBefore={} screen={} paused={} note=enabled refresh should extend lease without rebuilding owned PostChain", enabled, durationTicks, grayscaleActive, grayscaleLeaseTicks, MoogCityClientEffects.describeChain(), minecraft.f_91080_ == null ? "none" : minecraft.f_91080_.getClass().getName(), minecraft.m_91104_());
        // Enabling keeps the larger of the remaining lease and the new duration (at least 1), so a
        // refresh never shortens it; for example 30 remaining plus a refresh of 20 stays 30.
        // Disabling zeroes it.
        grayscaleLeaseTicks = enabled ? Math.max(grayscaleLeaseTicks, Math.max(1, durationTicks)) : 0;
        // A repeated enable reaches the already-active skip in applyGrayscale, so the existing
        // chain is kept rather than rebuilt.
        MoogCityClientEffects.applyGrayscale(enabled);
        AlexHorrorMod.LOGGER.info("[DEBUG-MOOG-GRAY] client packet_applied enabled={} activeAfter={} leaseAfter={} chainAfter={} note=chain identity should stay stable across refresh packets", enabled, grayscaleActive, grayscaleLeaseTicks, MoogCityClientEffects.describeChain());
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Counting only in the END phase makes the lease drop once per client tick.
        if (event.phase != TickEvent.Phase.END || !grayscaleActive) {
            return;
        }
        // A lease of N disables on the (N+1)th tick; for example lease 1 drops to 0 on the first
        // tick and disables on the second.
        if (grayscaleLeaseTicks > 0) {
            --grayscaleLeaseTicks;
            return;
        }
        AlexHorrorMod.LOGGER.info("[DEBUG-MOOG-GRAY] client lease_expired active={} chain={} note=if this appears before server rewind_end, packets stopped/delayed or duration is too short", grayscaleActive, MoogCityClientEffects.describeChain());
        MoogCityClientEffects.applyGrayscale(false);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (!grayscaleActive || event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // ensureChain returns null if creation fails, and grayscaleActive stays true in that case,
        // so creation is retried on every frame until it succeeds or the effect is disabled.
        PostChain chain = MoogCityClientEffects.ensureChain(minecraft);
        if (chain == null) {
            return;
        }
        int width = minecraft.m_91268_().m_85441_();
        int height = minecraft.m_91268_().m_85442_();
        // Calling m_110025_ only when the window size differs from the recorded one keeps resizing
        // out of the per-frame path.
        if (width != chainWidth || height != chainHeight) {
            chain.m_110025_(width, height);
            chainWidth = width;
            chainHeight = height;
            AlexHorrorMod.LOGGER.info("[DEBUG-MOOG-GRAY] client chain_resize width={} height={} chain={} note=resize should be rare and not tied to refresh packets", width, height, MoogCityClientEffects.describeChain());
        }
        chain.m_110023_(event.getPartialTick());
    }

    private static void applyGrayscale(boolean enabled) {
        // These two skips make applyGrayscale act only on a real change of state, so the chain is
        // created or closed once per transition.
        if (enabled && grayscaleActive) {
            AlexHorrorMod.LOGGER.info("[DEBUG-MOOG-GRAY] client apply_skip reason=already_active lease={} chain={} note=healthy refresh path; no PostChain reload", grayscaleLeaseTicks, MoogCityClientEffects.describeChain());
            return;
        }
        if (!enabled && !grayscaleActive) {
            AlexHorrorMod.LOGGER.info("[DEBUG-MOOG-GRAY] client apply_skip reason=already_disabled lease={} chain={} note=disable packet arrived but our local state was already off", grayscaleLeaseTicks, MoogCityClientEffects.describeChain());
            return;
        }
        if (enabled) {
            AlexHorrorMod.LOGGER.info("[DEBUG-MOOG-GRAY] client chain_enable effect={} lease={} chainBefore={} note=owned PostChain is rendered from RenderLevelStageEvent instead of GameRenderer postEffect", GRAYSCALE_EFFECT, grayscaleLeaseTicks, MoogCityClientEffects.describeChain());
            // The flag is set before the chain is built so that a failed build still leaves the
            // render stage retrying.
            grayscaleActive = true;
            MoogCityClientEffects.ensureChain(Minecraft.m_91087_());
        } else {
            AlexHorrorMod.LOGGER.info("[DEBUG-MOOG-GRAY] client chain_disable reason=explicit_disable_or_lease_expiry lease={} chainBefore={} note=this should happen only after server rewind_end/cleanup unless lease expired early", grayscaleLeaseTicks, MoogCityClientEffects.describeChain());
            grayscaleActive = false;
            MoogCityClientEffects.closeChain();
        }
        AlexHorrorMod.LOGGER.info("[DEBUG-MOOG-GRAY] client apply_done enabled={} active={} lease={} chainAfter={} note=chain should remain until explicit disable", enabled, grayscaleActive, grayscaleLeaseTicks, MoogCityClientEffects.describeChain());
    }

    private static PostChain ensureChain(Minecraft minecraft) {
        // The cached chain is reused for every frame until closeChain drops it.
        if (grayscaleChain != null) {
            return grayscaleChain;
        }
        try {
            grayscaleChain = new PostChain(minecraft.m_91097_(), minecraft.m_91098_(), minecraft.m_91385_(), GRAYSCALE_EFFECT);
            // Recording the size at creation means the first render sees no difference and does
            // not resize again.
            chainWidth = minecraft.m_91268_().m_85441_();
            chainHeight = minecraft.m_91268_().m_85442_();
            grayscaleChain.m_110025_(chainWidth, chainHeight);
            AlexHorrorMod.LOGGER.info("[DEBUG-MOOG-GRAY] client chain_created effect={} width={} height={} chain={} note=this should happen once per rewind cue, not once per refresh", GRAYSCALE_EFFECT, chainWidth, chainHeight, MoogCityClientEffects.describeChain());
        }
        catch (Exception ex) {
            AlexHorrorMod.LOGGER.warn("[DEBUG-MOOG-GRAY] client chain_create_failed effect={} err={} note=grayscale cannot render without a valid owned PostChain", GRAYSCALE_EFFECT, ex.toString());
            // After any exception the chain is null and the size is reset, so callers receive
            // null.
            MoogCityClientEffects.closeChain();
        }
        return grayscaleChain;
    }

    private static void closeChain() {
        if (grayscaleChain != null) {
            grayscaleChain.close();
        }
        grayscaleChain = null;
        // -1 matches no real window size and marks the no-chain state that describeChain reports.
        chainWidth = -1;
        chainHeight = -1;
    }

    private static String describeChain() {
        if (grayscaleChain == null) {
            return "none";
        }
        // Produces the class name, the identity hash in hex and the recorded size, such as
        // PostChain@1b2c3d[1920x1080], so log lines show whether the same instance persists.
        return grayscaleChain.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(grayscaleChain)) + "[" + chainWidth + "x" + chainHeight + "]";
    }

    static {
        // Starts in the same no-chain size state that closeChain leaves.
        chainWidth = -1;
        chainHeight = -1;
    }
}
