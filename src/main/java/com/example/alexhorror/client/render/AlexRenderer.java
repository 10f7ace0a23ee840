/*
 * Renders the Alex entity as a crawling player-shaped model with a normal or dark texture, and
 * adds three layers: held items, pulsing glowing eyes and a dark tint. The eyes show in timed
 * pulses. shouldRenderEyesNow keeps a per-entity state in GLOW_STATES and rolls against
 * computeDistanceWeightedChance, which rises with distance from the local player and at night.
 * Before each render, Entity Model Features suppression is attempted by reflection. After the base
 * setup, crawling entities get an extra rotation and offset.
 */
package com.example.alexhorror.client.render;

import com.example.alexhorror.client.model.CrawlingAlexModel;
import com.example.alexhorror.entity.AlexEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public class AlexRenderer extends HumanoidMobRenderer<AlexEntity, PlayerModel<AlexEntity>> {

    private static final ResourceLocation ALEX_TEXTURE = new ResourceLocation("alexhorror", "textures/entity/alex.png");
    private static final ResourceLocation ALEX_DARK_TEXTURE = new ResourceLocation("alexhorror", "textures/entity/dark_alex.png");
    private static final ResourceLocation ALEX_EYES_TEXTURE = new ResourceLocation("alexhorror", "textures/entity/alexeyesfix.png");

    private static final boolean DEBUG_FORCE_ALWAYS_GLOW = false;

    private static final boolean DEBUG_EYES_LOGGING = false;
    private static long lastEyesDebugLogMs = 0L;

    /**
     * Distance bands: below DIST_MIN the chance is zero. DIST_MIN to DIST_MID and DIST_MID to
     * DIST_FAR interpolate within each band, and from DIST_FAR on a flat value applies.
     */
    private static final double DIST_MIN = 20.0;
    private static final double DIST_MID = 28.0;
    private static final double DIST_FAR = 40.0;
    private static final float NIGHT_CHANCE_CAP = 0.60f;

    /**
     * Millisecond ranges, each picked inclusively by randomRange: pulse length, cooldown after a
     * pulse, wait after a failed roll, and delay before a new entity's first roll.
     */
    private static final int PULSE_MIN_MS = 2000;
    private static final int PULSE_MAX_MS = 4000;
    private static final int COOLDOWN_MIN_MS = 10000;
    private static final int COOLDOWN_MAX_MS = 20000;
    private static final int RETRY_MIN_MS = 2500;
    private static final int RETRY_MAX_MS = 5000;
    private static final int FIRST_CHECK_MIN_MS = 350;
    private static final int FIRST_CHECK_MAX_MS = 1200;

    /**
     * Pulse state keyed by entity id, created on demand in shouldRenderEyesNow and shared by every
     * AlexRenderer instance.
     */
    private static final Map<Integer, GlowPulseState> GLOW_STATES = new HashMap<>();

    /**
     * glowing and pulseEndMs describe an active pulse. nextCheckMs gates the next roll, and
     * firstAssistUsed records that the boosted first roll has happened.
     */
    private static final class GlowPulseState {
        boolean glowing;
        boolean firstAssistUsed;
        long nextCheckMs;
        long pulseEndMs;

        GlowPulseState(long nextCheckMs) {
            this.nextCheckMs = nextCheckMs;
        }
    }

    private static void debugEyesLog(AlexEntity alex, String reason) {
    }

    public AlexRenderer(EntityRendererProvider.Context context) {
        super(context, new CrawlingAlexModel(context.m_174023_(ModelLayers.f_171166_)), 0.5F);

        // Layers are added in this order: held items, then the pulsing eyes, then the dark tint.
        this.m_115326_((RenderLayer<AlexEntity, PlayerModel<AlexEntity>>) new ItemInHandLayer<>(this, context.m_234598_()));
        this.m_115326_(new AlexEyesGlowLayer(this));
        this.m_115326_(new DarkAlexTintLayer(this));
    }

    /**
     * Draws the eyes texture over the whole model, but only on frames where shouldRenderEyesNow
     * reports an active pulse.
     */
    private static class AlexEyesGlowLayer extends RenderLayer<AlexEntity, PlayerModel<AlexEntity>> {
        public AlexEyesGlowLayer(RenderLayerParent<AlexEntity, PlayerModel<AlexEntity>> pRenderer) {
            super(pRenderer);
        }

        @Override
        public void m_6494_(PoseStack pPoseStack, MultiBufferSource pBuffer, int pPackedLight,
                            AlexEntity pLivingEntity, float pLimbSwing, float pLimbSwingAmount,
                            float pPartialTicks, float pAgeInTicks, float pNetHeadYaw, float pHeadPitch) {
            debugEyesLog(pLivingEntity, "layer_enter");
            if (pLivingEntity == null || pLivingEntity.m_9236_() == null) {
                debugEyesLog(pLivingEntity, "skip_no_level");
                return;
            }

            if (!shouldRenderEyesNow(pLivingEntity)) {
                debugEyesLog(pLivingEntity, "skip_pulse_state");
                return;
            }

            VertexConsumer vertexConsumer = pBuffer.m_6299_(RenderType.m_110488_(ALEX_EYES_TEXTURE));

            // A fixed light value replaces pPackedLight and the colour is full white at full
            // alpha, so the eyes look the same whatever the entity's own lighting.
            this.m_117386_().m_7695_(pPoseStack, vertexConsumer, 0xF00000, OverlayTexture.f_118083_,
                    1.0f, 1.0f, 1.0f, 1.0f);

            debugEyesLog(pLivingEntity, "rendered");
        }
    }

    /**
     * Only for dark-variant entities, redraws the model with the dark texture at 40% RGB and 92%
     * alpha, on top of a base pass that m_5478_ has already textured dark.
     */
    private static class DarkAlexTintLayer extends RenderLayer<AlexEntity, PlayerModel<AlexEntity>> {
        private static final float TINT_R = 0.40f;
        private static final float TINT_G = 0.40f;
        private static final float TINT_B = 0.40f;
        private static final float TINT_A = 0.92f;

        public DarkAlexTintLayer(RenderLayerParent<AlexEntity, PlayerModel<AlexEntity>> renderer) {
            super(renderer);
        }

        @Override
        public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AlexEntity entity,
                            float limbSwing, float limbSwingAmount, float partialTicks,
                            float ageInTicks, float netHeadYaw, float headPitch) {
            if (entity == null || !entity.isDarkVariant()) {
                return;
            }

            ResourceLocation texture = ALEX_DARK_TEXTURE;
            VertexConsumer vc = buffer.m_6299_(RenderType.m_110473_(texture));
            this.m_117386_().m_7695_(poseStack, vc, packedLight, OverlayTexture.f_118083_,
                    TINT_R, TINT_G, TINT_B, TINT_A);
        }
    }

    private static boolean shouldGlowByWorldTime(AlexEntity alex) {
        if (alex == null || alex.m_9236_() == null) {
            return false;
        }
        // Time is reduced modulo 24000, and the window 13000 to 23000 is inclusive at both ends.
        // Either this window or a second level value of at least 8 counts as night.
        long dayTime = alex.m_9236_().m_46468_() % 24000L;
        boolean nightWindow = dayTime >= 13000L && dayTime <= 23000L;
        boolean darkSky = alex.m_9236_().m_7445_() >= 8;
        return nightWindow || darkSky;
    }

    private static boolean isNightLike(AlexEntity alex) {
        return shouldGlowByWorldTime(alex);
    }

    private static int randomRange(int minInclusive, int maxInclusive) {
        // nextInt's upper bound is exclusive, so the +1 makes maxInclusive reachable. When min
        // equals max, min is returned.
        return ThreadLocalRandom.current().nextInt(minInclusive, maxInclusive + 1);
    }

    private static float lerp(float a, float b, float t) {
        // t is clamped to 0..1, so a fraction computed at a band edge can't overshoot the
        // endpoints.
        if (t <= 0f) return a;
        if (t >= 1f) return b;
        return a + (b - a) * t;
    }

    /**
     * Starts from a band value, cuts it by 30% when player.m_142582_(alex) is false, adds 0.03 at
     * night, then caps it at 0.60 at night or 0.35 by day. Example at dist 24, night, unseen:
     * t=0.5 gives 0.115+0.15=0.265, then 0.1855, then 0.2155.
     */
    private static float computeDistanceWeightedChance(AlexEntity alex, LocalPlayer player, double dist) {
        if (player == null || alex == null) return 0f;

        if (dist < DIST_MIN) {
            return 0f;
        }

        boolean night = isNightLike(alex);
        float chance;

        if (dist < DIST_MID) {
            float t = (float) ((dist - DIST_MIN) / (DIST_MID - DIST_MIN));
            chance = lerp(0.08f, 0.15f, t);
            if (night) {
                chance += lerp(0.10f, 0.20f, t);
            }
        } else if (dist < DIST_FAR) {
            float t = (float) ((dist - DIST_MID) / (DIST_FAR - DIST_MID));
            chance = lerp(0.18f, 0.30f, t);
            if (night) {
                chance += lerp(0.15f, 0.25f, t);
            }
        } else {
            // From DIST_FAR on at night, 0.60 plus the 0.03 bonus is capped back to 0.60. By day,
            // 0.30 stays under the 0.35 cap.
            chance = night ? NIGHT_CHANCE_CAP : 0.30f;
        }

        if (!player.m_142582_(alex)) {
            chance *= 0.70f;
        }

        if (night) {
            chance += 0.03f;
        }

        if (night && chance > NIGHT_CHANCE_CAP) {
            chance = NIGHT_CHANCE_CAP;
        }
        if (!night && chance > 0.35f) {
            chance = 0.35f;
        }
        if (chance < 0f) chance = 0f;
        return chance;
    }

    /**
     * Returns true while a pulse lasts. An expired pulse starts a 10–20 s cooldown, and no roll
     * happens until nextCheckMs passes. Each roll either starts a 2–4 s pulse or schedules a retry
     * 2.5–5 s later.
     */
    private static boolean shouldRenderEyesNow(AlexEntity alex) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || alex == null || alex.m_9236_() == null) return false;

        int id = alex.m_19879_();
        long now = System.currentTimeMillis();
        // A new entity waits 350–1200 ms before its first roll rather than rolling on its first
        // rendered frame.
        GlowPulseState state = GLOW_STATES.computeIfAbsent(id, k -> new GlowPulseState(now + randomRange(FIRST_CHECK_MIN_MS, FIRST_CHECK_MAX_MS)));

        if (state.glowing) {
            if (now <= state.pulseEndMs) {
                return true;
            }
            // After the reset, control falls through so the fresh cooldown makes the next check
            // return false on this same call.
            state.glowing = false;
            state.nextCheckMs = now + randomRange(COOLDOWN_MIN_MS, COOLDOWN_MAX_MS);
        }

        if (now < state.nextCheckMs) {
            return false;
        }

        double dist = player.m_20270_(alex);
        float chance = computeDistanceWeightedChance(alex, player, dist);
        // The first roll per entity is raised to at least 0.45 at night or 0.22 by day. For
        // example, a daytime roll at dist 10 has a computed chance of 0, yet it still fires 22% of
        // the time.
        if (!state.firstAssistUsed) {
            float assistFloor = isNightLike(alex) ? 0.45f : 0.22f;
            if (chance < assistFloor) chance = assistFloor;
        }

        float roll = ThreadLocalRandom.current().nextFloat();
        boolean trigger = roll < chance;
        // Set whatever the roll's outcome, so only the first roll per entity gets the floor.
        state.firstAssistUsed = true;
        if (trigger) {
            int pulseMs = randomRange(PULSE_MIN_MS, PULSE_MAX_MS);
            state.glowing = true;
            state.pulseEndMs = now + pulseMs;
            return true;
        } else {
            state.nextCheckMs = now + randomRange(RETRY_MIN_MS, RETRY_MAX_MS);
            return false;
        }
    }

    @Override
    public ResourceLocation m_5478_(AlexEntity pEntity) {
        // Dark variants also use the dark texture for the base pass, and a null entity gets the
        // normal texture.
        if (pEntity != null && pEntity.isDarkVariant()) {
            return ALEX_DARK_TEXTURE;
        }
        return ALEX_TEXTURE;
    }

    @Override
    public void m_7392_(AlexEntity pEntity, float pEntityYaw, float pPartialTick, PoseStack pPoseStack, MultiBufferSource pBuffer, int pPackedLight) {
        // Suppression is requested on every render call, before the base renderer runs.
        inhibitEMFAnimations(pEntity);
        super.m_7392_(pEntity, pEntityYaw, pPartialTick, pPoseStack, pBuffer, pPackedLight);
    }

    // Entity Model Features is optional; its animations are suppressed via reflection when present.
    private void inhibitEMFAnimations(AlexEntity pEntity) {
        // Any failure, including the class being absent, is swallowed, so rendering goes on
        // unchanged.
        try {
            Class<?> emfEntityClass = Class.forName("traben.entity_model_features.models.IEMFEntity");
            if (emfEntityClass.isInstance(pEntity)) {
                Method suppressMethod = emfEntityClass.getMethod("emf$setAnimationSuppressed", boolean.class);
                Method modelMethod = emfEntityClass.getMethod("emf$setModelSuppressed", boolean.class);
                suppressMethod.invoke(pEntity, true);
                modelMethod.invoke(pEntity, true);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void m_7523_(AlexEntity pEntity, PoseStack pMatrixStack, float pAgeInTicks, float pRotationYaw, float pPartialTicks) {
        super.m_7523_(pEntity, pMatrixStack, pAgeInTicks, pRotationYaw, pPartialTicks);

        // Applied after the base transforms, so the -90 degree turn acts in the already set-up
        // frame, and the following offset is measured along the rotated axes.
        if (pEntity.isCrawling()) {
            pMatrixStack.m_252781_(Axis.f_252529_.m_252977_(-90.0f));
            pMatrixStack.m_252880_(0, -1.0f, 0.3f);
        }
    }
}
