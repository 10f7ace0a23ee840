/*
 * Draws a faint, tinted human figure over a photograph when the photograph's item data carries the
 * alexhorror_latent_alex flag. renderIfHaunted reads the figure's position, size, opacity and
 * variant from the frame's extra data, clamps each value into a fixed range and derives a darkened
 * tint. It then calls renderAlexFromSkin between m_85836_ and m_85849_. renderAlexFromSkin lays
 * out a head, body, arms, legs and two eyes as rectangles cut from one skin texture, and each
 * passes through drawSkinPart or drawSkinPartClippedBottom into drawTexturedPart, drawQuad and
 * vertex. Figure coordinates use the 0-to-1 range that the clamps work in.
 */
package com.example.alexhorror.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class ExposurePhotographHauntingRenderer {
    /**
     * Every part of the figure samples this texture, and all UVs below are pixel coordinates
     * divided by 64.
     */
    private static final ResourceLocation ALEX_TEXTURE = new ResourceLocation("alexhorror",
            "textures/entity/alex.png");

    private ExposurePhotographHauntingRenderer() {
        // utility class
    }

    /**
     * Returns without drawing unless the frame extra data exists and has its
     * alexhorror_latent_alex flag set. The caller's red, green, blue and alpha are 0–255 channels
     * that are scaled here rather than replaced, so the figure's colour follows whatever the
     * caller passes.
     */
    public static void renderIfHaunted(PoseStack poseStack,
                                       MultiBufferSource buffer,
                                       ItemStack photographStack,
                                       boolean renderPaper,
                                       int packedLight,
                                       int red,
                                       int green,
                                       int blue,
                                       int alpha) {
        CompoundTag extraData = getFrameExtraData(photographStack);
        if (extraData == null || !extraData.m_128471_("alexhorror_latent_alex")) {
            return;
        }

        // Clamping keeps the whole figure inside the 0–1 square for any stored values. The top
        // (footY − height) is at least 0.58 − 0.44 = 0.14. The widest part, the arms, reaches at
        // most 0.21 × 0.44 = 0.0924 from x, so the left edge stays at or above 0.16 − 0.0924 =
        // 0.0676.
        float x = clamp(extraData.m_128457_("alexhorror_latent_x"), 0.16F, 0.84F);
        float footY = clamp(extraData.m_128457_("alexhorror_latent_y"), 0.58F, 0.93F);
        float height = clamp(extraData.m_128457_("alexhorror_latent_scale"), 0.22F, 0.44F);
        float hauntingAlpha = clamp(extraData.m_128457_("alexhorror_latent_alpha"), 0.48F, 0.82F);
        // Only variants 1 and 2 change the look; every other number, 0 included, takes the default
        // branches below.
        int variant = extraData.m_128451_("alexhorror_latent_variant");

        // Example: an alpha of 255 with a hauntingAlpha of 0.6 gives 153. Because hauntingAlpha is
        // at most 0.82, the result is never above the caller's alpha. Very small inputs drop to 0
        // (for example 2 × 0.48 = 0.96 becomes 0), and then nothing is drawn.
        int alphaValue = Math.min(255, Math.max(0, (int) (alpha * hauntingAlpha)));
        if (alphaValue <= 0) {
            return;
        }

        // The tint is a brightness out of 255 that darkens the caller's colour: with variant 1 a
        // red of 255 becomes 255 × 82 / 255 = 82, and with the default it becomes 92.
        int tint = switch (variant) {
            case 1 -> 82;
            case 2 -> 104;
            default -> 92;
        };
        int r = red * tint / 255;
        int g = green * tint / 255;
        int b = blue * tint / 255;

        // The figure counts as paper in the world only when it is drawn as paper and the light
        // value differs from 0xF000F0, the same value the eyes use. This flag selects the dimmer
        // alpha and colour set in renderAlexFromSkin.
        boolean paperInWorld = renderPaper && packedLight != 0xF000F0;
        // Every path that reaches m_85836_ also reaches m_85849_, because both early returns above
        // come before it.
        poseStack.m_85836_();
        if (renderPaper) {
            poseStack.m_85837_(0.0625D, 0.0625D, 0.00135D);
            poseStack.m_85841_(0.875F, 0.875F, 1.0F);
        } else {
            poseStack.m_85837_(0.0D, 0.0D, 0.0015D);
        }
        renderAlexFromSkin(poseStack, buffer, x, footY, height, packedLight, r, g, b, alphaValue, variant, paperInWorld);
        poseStack.m_85849_();
    }

    /**
     * Returns the nested photograph_frame then extra_data compound. It returns null when the stack
     * is null, when either of the two stack checks fails, or when either level is missing or not
     * of tag type 10. The caller treats null as not haunted.
     */
    private static CompoundTag getFrameExtraData(ItemStack photographStack) {
        if (photographStack == null || photographStack.m_41619_() || !photographStack.m_41782_()) {
            return null;
        }

        CompoundTag tag = photographStack.m_41783_();
        // 10 is the compound tag type id
        if (tag == null || !tag.m_128425_("photograph_frame", 10)) {
            return null;
        }

        CompoundTag frame = tag.m_128469_("photograph_frame");
        if (!frame.m_128425_("extra_data", 10)) {
            return null;
        }
        return frame.m_128469_("extra_data");
    }

    private static void renderAlexFromSkin(PoseStack poseStack,
                                           MultiBufferSource buffer,
                                           float centerX,
                                           float footY,
                                           float height,
                                           int packedLight,
                                           int red,
                                           int green,
                                           int blue,
                                           int alpha,
                                           int variant,
                                           boolean paperInWorld) {
        // All parts share this one consumer, so every quad below goes to the same buffer under the
        // same render type.
        VertexConsumer vc = buffer.m_6299_(RenderType.m_110473_(ALEX_TEXTURE));

        // Head, body and legs take 0.25 + 0.375 + 0.375 = 1.0 of the height, so the figure spans
        // exactly from top to footY.
        float top = footY - height;

        // Player-model proportions scaled to the figure height.
        float headH = height * 0.25F;
        float bodyH = height * 0.375F;
        float legH = height * 0.375F;

        float headW = height * 0.25F;
        float bodyW = height * 0.25F;
        float armW = height * 0.085F;
        float legW = height * 0.12F;

        float headX = centerX - headW / 2.0F;
        float bodyX = centerX - bodyW / 2.0F;
        float bodyY = top + headH;
        float legY = bodyY + bodyH;

        // Variant 2 lowers the base alpha by 14% before any per-part alpha is derived, so head,
        // body, limbs and eyes all fade together.
        if (variant == 2) {
            alpha = (int) (alpha * 0.86F);
        }

        // Dimmer when the photograph is shown as paper in the world.
        float paperWorldFactor = paperInWorld ? 0.78F : 1.0F;
        // Example with an alpha of 153, not paper in the world: body 153 × 0.78 = 119, head 153 ×
        // 1.10 = 168, limbs 153 × 0.64 = 97. As paper in the world the body becomes 153 × 0.78 ×
        // 0.78 = 93. Only the head factor can push past 255, which is why only the head is
        // clamped.
        int bodyAlpha = (int) (alpha * 0.78F * paperWorldFactor);
        int headAlpha = clampColor((int) (alpha * (paperInWorld ? 0.82F : 1.10F)));
        int limbAlpha = (int) (alpha * 0.64F * paperWorldFactor);

        // The head is raised to at least the floor and boosted above the tint so it reads brighter
        // than the body. A red of 82 becomes max(132, 82 × 165 / 100 = 135) = 135, or max(112,
        // 110) = 112 as paper in the world.
        int headFloor = paperInWorld ? 112 : 132;
        int headBoost = paperInWorld ? 135 : 165;
        int headRed = clampColor(Math.max(headFloor, red * headBoost / 100));
        int headGreen = clampColor(Math.max(headFloor, green * headBoost / 100));
        int headBlue = clampColor(Math.max(headFloor, blue * headBoost / 100));

        float cutoffFraction = switch (variant) {
            case 1 -> 0.24F;
            case 2 -> 0.30F;
            default -> 0.20F;
        };
        // Legs start at footY − 0.375 × height, so they show for 0.175, 0.135 or 0.075 of the
        // height under the default, variant 1 and variant 2. The arms end at that same leg line,
        // above every cutoff, so they are never shortened.
        float occlusionCutoff = footY - height * cutoffFraction;

        // The four ints in each call are the part's pixel corners in the skin texture; the head
        // takes 8,8 to 16,16, an 8 × 8 square.
        drawSkinPart(poseStack, vc, headX, top, headW, headH,
                8, 8, 16, 16, packedLight, headRed, headGreen, headBlue, headAlpha);

        drawSkinPart(poseStack, vc, bodyX, bodyY, bodyW, bodyH,
                20, 20, 28, 32, packedLight, red, green, blue, bodyAlpha);

        // Arms and legs are cut off at the occlusion line above the feet.
        drawSkinPartClippedBottom(poseStack, vc, bodyX - armW, bodyY + height * 0.015F, armW, bodyH * 0.96F,
                44, 20, 48, 32, occlusionCutoff, packedLight, red, green, blue, limbAlpha);
        // Both arms start 0.015 × height below the top of the body and are 0.96 of the body
        // height. Their bottom edge is therefore 0.015 + 0.36 = 0.375 of the height below bodyY,
        // level with the top of the legs.
        drawSkinPartClippedBottom(poseStack, vc, bodyX + bodyW, bodyY + height * 0.015F, armW, bodyH * 0.96F,
                36, 52, 40, 64, occlusionCutoff, packedLight, red, green, blue, limbAlpha);

        // The two legs meet at centerX, one on each side, and each is 0.12 × height wide.
        drawSkinPartClippedBottom(poseStack, vc, centerX - legW, legY, legW, legH,
                4, 20, 8, 32, occlusionCutoff, packedLight, red, green, blue, limbAlpha);
        drawSkinPartClippedBottom(poseStack, vc, centerX, legY, legW, legH,
                20, 52, 24, 64, occlusionCutoff, packedLight, red, green, blue, limbAlpha);

        // The eyes stay visible even when the body is faint. With an alpha of 153 off paper, 153 ×
        // 0.92 = 140 is raised to the floor of 168. The eye tint is the brightest channel plus 105
        // (82 + 105 = 187), then lifted to 205.
        int eyeAlpha = clampColor(Math.max(paperInWorld ? 112 : 168, (int) (alpha * (paperInWorld ? 0.55F : 0.92F))));
        int eyeTint = clampColor(Math.max(paperInWorld ? 170 : 205,
                Math.max(red, Math.max(green, blue)) + (paperInWorld ? 64 : 105)));
        // Each eye is a 2 × 1 pixel region stretched to 0.16 × 0.10 of the head, placed 0.28 and
        // 0.57 of the way across it and 0.41 of the way down.
        float eyeW = headW * 0.16F;
        float eyeH = headH * 0.10F;
        float eyeY = top + headH * 0.41F;
        // Eye pixels from the skin, drawn at full brightness.
        drawTexturedPart(poseStack, vc, headX + headW * 0.28F, eyeY, eyeW, eyeH,
                10.0F / 64.0F, 11.0F / 64.0F, 12.0F / 64.0F, 12.0F / 64.0F,
                0xF000F0, eyeTint, eyeTint, eyeTint, eyeAlpha);
        drawTexturedPart(poseStack, vc, headX + headW * 0.57F, eyeY, eyeW, eyeH,
                14.0F / 64.0F, 11.0F / 64.0F, 16.0F / 64.0F, 12.0F / 64.0F,
                0xF000F0, eyeTint, eyeTint, eyeTint, eyeAlpha);
    }

    /**
     * Turns integer pixel corners into UVs by dividing by 64, then stretches the whole region over
     * the given rectangle.
     */
    private static void drawSkinPart(PoseStack poseStack,
                                     VertexConsumer vc,
                                     float x,
                                     float y,
                                     float width,
                                     float height,
                                     int u0,
                                     int v0,
                                     int u1,
                                     int v1,
                                     int packedLight,
                                     int red,
                                     int green,
                                     int blue,
                                     int alpha) {
        float minU = u0 / 64.0F;
        float minV = v0 / 64.0F;
        float maxU = u1 / 64.0F;
        float maxV = v1 / 64.0F;
        drawTexturedPart(poseStack, vc, x, y, width, height, minU, minV, maxU, maxV,
                packedLight, red, green, blue, alpha);
    }

    /**
     * Draws the part only down to clipBottom, shrinking the drawn height and the V range by the
     * same ratio so the texture is cut rather than squashed. Example: y 0.75, height 0.15 and
     * clipBottom 0.82 give a visibleHeight of 0.07 and a ratio of about 0.467. With v0 20 and v1
     * 32 that makes maxV (20 + 12 × 0.467) / 64 ≈ 25.6 / 64.
     */
    private static void drawSkinPartClippedBottom(PoseStack poseStack,
                                                  VertexConsumer vc,
                                                  float x,
                                                  float y,
                                                  float width,
                                                  float height,
                                                  int u0,
                                                  int v0,
                                                  int u1,
                                                  int v1,
                                                  float clipBottom,
                                                  int packedLight,
                                                  int red,
                                                  int green,
                                                  int blue,
                                                  int alpha) {
        // Nothing is drawn when the part starts at or below the cut line, which also keeps
        // visibleHeight positive, or when alpha is zero or less.
        if (y >= clipBottom || alpha <= 0) {
            return;
        }

        // min keeps a part that ends above the cut at its full height, with a ratio of 1.
        float visibleHeight = Math.min(height, clipBottom - y);
        float visibleRatio = visibleHeight / height;
        float minU = u0 / 64.0F;
        float minV = v0 / 64.0F;
        float maxU = u1 / 64.0F;
        float maxV = (v0 + (v1 - v0) * visibleRatio) / 64.0F;
        drawTexturedPart(poseStack, vc, x, y, width, visibleHeight, minU, minV, maxU, maxV,
                packedLight, red, green, blue, alpha);
    }

    private static void drawTexturedPart(PoseStack poseStack,
                                         VertexConsumer vc,
                                         float x,
                                         float y,
                                         float width,
                                         float height,
                                         float minU,
                                         float minV,
                                         float maxU,
                                         float maxV,
                                         int packedLight,
                                         int red,
                                         int green,
                                         int blue,
                                         int alpha) {
        drawQuad(poseStack, vc, x, y, x + width, y + height, minU, minV, maxU, maxV,
                packedLight, red, green, blue, alpha);
    }

    /**
     * Emits the corners (minX, maxY), (maxX, maxY), (maxX, minY), (minX, minY), each transformed
     * by the current pose's Matrix4f and Matrix3f. U runs against X (minX gets maxU), so each
     * texture region appears mirrored left to right. V runs with Y, so minV lands at minY, the top
     * edge where the head is.
     */
    private static void drawQuad(PoseStack poseStack,
                                 VertexConsumer vc,
                                 float minX,
                                 float minY,
                                 float maxX,
                                 float maxY,
                                 float minU,
                                 float minV,
                                 float maxU,
                                 float maxV,
                                 int packedLight,
                                 int red,
                                 int green,
                                 int blue,
                                 int alpha) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();

        vertex(vc, matrix, normal, minX, maxY, maxU, maxV, packedLight, red, green, blue, alpha);
        vertex(vc, matrix, normal, maxX, maxY, minU, maxV, packedLight, red, green, blue, alpha);
        vertex(vc, matrix, normal, maxX, minY, minU, minV, packedLight, red, green, blue, alpha);
        vertex(vc, matrix, normal, minX, minY, maxU, minV, packedLight, red, green, blue, alpha);
    }

    /**
     * Each vertex sits at z 0 with the fixed normal (0, 0, 1), the OverlayTexture constant
     * f_118083_, and the given light and colour; m_5752_ ends the chain.
     */
    private static void vertex(VertexConsumer vc,
                               Matrix4f matrix,
                               Matrix3f normal,
                               float x,
                               float y,
                               float u,
                               float v,
                               int packedLight,
                               int red,
                               int green,
                               int blue,
                               int alpha) {
        vc.m_252986_(matrix, x, y, 0.0F)
                .m_6122_(red, green, blue, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(normal, 0.0F, 0.0F, 1.0F)
                .m_5752_();
    }

    /**
     * Used for the stored figure values, so extreme numbers in item data cannot push the figure
     * off the photograph.
     */
    private static float clamp(float value, float min, float max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Keeps derived channels within 0–255 where boosts or floors could overshoot; for example 200
     * × 165 / 100 = 330 becomes 255.
     */
    private static int clampColor(int value) {
        if (value < 0) {
            return 0;
        }
        if (value > 255) {
            return 255;
        }
        return value;
    }
}
