/*
 * Draws white eyes on the head of a player-shaped entity by rendering a second, head-only copy of
 * the model over it. Each frame the layer poses its own eye model from the parent and picks an eye
 * mask, either fixed by the entity's mode or detected from its skin. It then draws the model with
 * a 64x64 texture that is clear except for the mask's white pixels. Generated textures are cached
 * by skin and mask. Auto detection downloads a profile's skin once on a background thread,
 * compares colours around the eye rows, and answers ALEX_2X1 until the result lands in a static
 * cache shared by every layer instance.
 */
package com.example.alexhorror.client.render;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.client.model.AnimatedPlayerModel;
import com.example.alexhorror.entity.FakePlayerAnimationState;
import com.example.alexhorror.entity.FakePlayerSkinProvider;
import com.example.alexhorror.entity.WhiteEyesOverlayMode;
import com.example.alexhorror.entity.WhiteEyesRevealState;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class WhiteEyesOverlayLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private static final int SKIN_SIZE = 64;
    private static final int WHITE_PIXEL = 0xFFFFFFFF;
    private static final float HEAD_OVERLAY_Z_SCALE = 1.012F;

    /**
     * Owned by this layer and built once by the factory; it is re-posed and reconfigured on every
     * render call, so it carries no per-entity state between frames.
     */
    private final M eyeModel;
    private final Predicate<T> shouldRender;
    private final Consumer<M> configureEyeModel;

    /**
     * Keyed by skinCacheKey; written from the background detection task and read on the render
     * thread, hence the concurrent maps.
     */
    private static final Map<String, BuiltInEyeMask> AUTO_MASK_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, ResourceLocation> OVERLAY_TEXTURE_CACHE = new ConcurrentHashMap<>();
    /**
     * Profile keys with a download in flight, so that frames arriving before the result do not
     * start a second download.
     */
    private static final Set<String> AUTO_MASK_LOADING = ConcurrentHashMap.newKeySet();

    public WhiteEyesOverlayLayer(
            RenderLayerParent<T, M> parent,
            Supplier<M> eyeModelFactory,
            Predicate<T> shouldRender,
            Consumer<M> configureEyeModel
    ) {
        super(parent);
        this.eyeModel = eyeModelFactory.get();
        this.shouldRender = shouldRender;
        this.configureEyeModel = configureEyeModel;
    }

    /**
     * Builds the eye model from the same layer as playerHead, but as an AnimatedPlayerModel so
     * entities with FakePlayerAnimationState can be posed by it.
     */
    public static <T extends LivingEntity & FakePlayerAnimationState> WhiteEyesOverlayLayer<T, AnimatedPlayerModel<T>> animatedPlayerHead(
            RenderLayerParent<T, AnimatedPlayerModel<T>> parent,
            EntityRendererProvider.Context context,
            Predicate<T> shouldRender
    ) {
        return new WhiteEyesOverlayLayer<>(
                parent,
                () -> new AnimatedPlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false),
                shouldRender,
                WhiteEyesOverlayLayer::showOnlyPlayerHead
        );
    }

    public static <T extends LivingEntity> WhiteEyesOverlayLayer<T, PlayerModel<T>> playerHead(
            RenderLayerParent<T, PlayerModel<T>> parent,
            EntityRendererProvider.Context context,
            Predicate<T> shouldRender
    ) {
        return new WhiteEyesOverlayLayer<>(
                parent,
                () -> new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false),
                shouldRender,
                WhiteEyesOverlayLayer::showOnlyPlayerHead
        );
    }

    @Override
    public void m_6494_(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            T entity,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        // Skipping here also skips the texture lookup, so no texture or download is created for
        // entities the predicate rejects.
        if (entity == null || !this.shouldRender.test(entity)) {
            return;
        }

        // The parent state and both pose calls come first and configureEyeModel comes last, so its
        // head-only settings are what gets drawn.
        this.m_117386_().m_102624_(this.eyeModel);
        this.eyeModel.m_6839_(entity, limbSwing, limbSwingAmount, partialTick);
        this.eyeModel.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        this.configureEyeModel.accept(this.eyeModel);

        VertexConsumer vertexConsumer = buffer.m_6299_(
                RenderType.m_110488_(this.resolveEyeTexture(entity))
        );

        // The constant replaces the packedLight argument, so the eyes ignore the entity's light
        // value.
        this.eyeModel.m_7695_(
                poseStack,
                vertexConsumer,
                15728880,
                OverlayTexture.f_118083_,
                1.0F,
                1.0F,
                1.0F,
                1.0F
        );
    }

    /**
     * While auto detection is pending this builds the ALEX_2X1 texture; once the result is cached
     * the mask key changes and a second texture is built, and both stay cached.
     */
    private ResourceLocation resolveEyeTexture(T entity) {
        String skinKey = this.overlayKey(entity);
        BuiltInEyeMask mask = this.resolveEyeMask(entity, skinKey);
        return this.overlayTexture(skinKey, mask.mask());
    }

    private BuiltInEyeMask resolveEyeMask(T entity, String skinKey) {
        // Entities without WhiteEyesRevealState behave as AUTO, and so does any mode other than
        // ALEX or TALL.
        WhiteEyesOverlayMode mode = entity instanceof WhiteEyesRevealState source
                ? source.whiteEyesOverlayMode()
                : WhiteEyesOverlayMode.AUTO;

        if (mode == WhiteEyesOverlayMode.ALEX) {
            return BuiltInEyeMask.ALEX_2X1;
        }

        if (mode == WhiteEyesOverlayMode.TALL) {
            return BuiltInEyeMask.PLAYER_2X2;
        }

        return this.resolveAutoEyeMask(entity, skinKey);
    }

    /**
     * Only FakePlayerSkinProvider entities whose profile has a textures property are detected;
     * every other case is answered with ALEX_2X1 and starts nothing.
     */
    private BuiltInEyeMask resolveAutoEyeMask(T entity, String skinKey) {
        if (!(entity instanceof FakePlayerSkinProvider provider)) {
            return BuiltInEyeMask.ALEX_2X1;
        }

        GameProfile profile = provider.getPlayerProfile();
        String profileKey = skinCacheKey(profile);
        if (profileKey == null) {
            return BuiltInEyeMask.ALEX_2X1;
        }

        BuiltInEyeMask cached = AUTO_MASK_CACHE.get(profileKey);
        if (cached != null) {
            return cached;
        }

        startAutoDetection(profile, profileKey, skinKey);
        return BuiltInEyeMask.ALEX_2X1;
    }

    private ResourceLocation overlayTexture(String skinKey, EyeMask eyeMask) {
        // Example: skin key "minecraft:skin:abc" with mask pixels (10,12) and (9,12) gives
        // "minecraft:skin:abc:9_12;10_12;".
        String cacheKey = skinKey + ":" + maskKey(eyeMask);
        ResourceLocation cached = OVERLAY_TEXTURE_CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        ResourceLocation id = new ResourceLocation(
                "alexhorror",
                "dynamic/white_eyes/" + Integer.toUnsignedString(cacheKey.hashCode(), 16)
        );

        // Every pixel is first set to 0, which has zero alpha, so only mask pixels are opaque
        // white.
        NativeImage image = new NativeImage(SKIN_SIZE, SKIN_SIZE, false);
        for (int y = 0; y < SKIN_SIZE; y++) {
            for (int x = 0; x < SKIN_SIZE; x++) {
                image.m_84988_(x, y, 0);
            }
        }

        for (EyeMask.Pixel pixel : eyeMask.pixels()) {
            image.m_84988_(pixel.x(), pixel.y(), WHITE_PIXEL);
        }

        Minecraft.m_91087_().m_91097_().m_118495_(id, new DynamicTexture(image));
        Minecraft.m_91087_().m_91097_().m_118506_(id).m_117960_(false, false);
        // Cached only after registration, so every id in the map already has a registered texture
        // behind it.
        OVERLAY_TEXTURE_CACHE.put(cacheKey, id);
        return id;
    }

    private static void startAutoDetection(GameProfile profile, String profileKey, String skinKey) {
        // add returns false when the key is already present, so each profile gets at most one
        // download at a time.
        if (!AUTO_MASK_LOADING.add(profileKey)) {
            return;
        }

        CompletableFuture.runAsync(() -> {
            BuiltInEyeMask mask = BuiltInEyeMask.ALEX_2X1;

            try {
                String textureUrl = skinUrl(profile);
                if (textureUrl != null && !textureUrl.isBlank()) {
                    URLConnection connection = URI.create(textureUrl).toURL().openConnection();
                    // Connect limit of 4 seconds and read limit of 6 seconds, so a stalled host
                    // cannot hold the pooled thread indefinitely.
                    connection.setConnectTimeout(4_000);
                    connection.setReadTimeout(6_000);

                    try (InputStream inputStream = connection.getInputStream();
                         NativeImage image = NativeImage.m_85058_(inputStream)) {
                        mask = classifyKnownEyeShape(image);
                    }
                }
            } catch (Exception exception) {
                AlexHorrorMod.LOGGER.debug(
                        "[WhiteEyesOverlay] auto detection failed profile={} err={}",
                        profile == null ? "null" : profile.getName(),
                        exception.toString()
                );
            } finally {
                // The result is stored before the loading flag is removed, so a frame between the
                // two steps sees the cached mask instead of starting a download. Failures are
                // cached too and are not retried for this key.
                AUTO_MASK_CACHE.put(profileKey, mask);
                AUTO_MASK_LOADING.remove(profileKey);
                AlexHorrorMod.LOGGER.info(
                        "[WhiteEyesOverlay] auto mask profile={} skin={} mask={}",
                        profile == null ? "null" : profile.getName(),
                        skinKey,
                        mask.name()
                );
            }
        });
    }

    private static BuiltInEyeMask classifyKnownEyeShape(NativeImage image) {
        // The sampled coordinates reach x 15 and y 15, so smaller images are not read.
        if (image == null || image.m_84982_() < 16 || image.m_85084_() < 16) {
            return BuiltInEyeMask.ALEX_2X1;
        }

        // Compares the row at y 13 under the y 12 eye row with face pixels beside and below it,
        // for columns 9 to 10 here and 13 to 14 for the other eye. PLAYER_2X2 needs both eyes to
        // pass.
        boolean leftLowerEye = isIntentionalLowerEyeRow(
                pixels(image, new int[][]{{9, 13}, {10, 13}}),
                pixels(image, new int[][]{{9, 12}, {10, 12}}),
                pixels(image, new int[][]{{8, 13}, {11, 13}, {9, 14}, {10, 14}, {9, 15}, {10, 15}})
        );
        boolean rightLowerEye = isIntentionalLowerEyeRow(
                pixels(image, new int[][]{{13, 13}, {14, 13}}),
                pixels(image, new int[][]{{13, 12}, {14, 12}}),
                pixels(image, new int[][]{{12, 13}, {15, 13}, {13, 14}, {14, 14}, {13, 15}, {14, 15}})
        );

        return leftLowerEye && rightLowerEye
                ? BuiltInEyeMask.PLAYER_2X2
                : BuiltInEyeMask.ALEX_2X1;
    }

    // Both eye rows must stand out in colour from the surrounding face pixels.
    private static boolean isIntentionalLowerEyeRow(int[][] lowerEyeCandidate, int[][] upperEye, int[][] nearbyFace) {
        // Example: a white lower row against face colour (200,150,120) gives sqrt(55²+105²+135²) ≈
        // 179.7, well past 22. A row differing by 10 in every channel gives about 17.3, which
        // passes the upper test but fails the lower one.
        double lowerVsFace = averageDistance(lowerEyeCandidate, nearbyFace);
        double upperVsFace = averageDistance(upperEye, nearbyFace);
        return lowerVsFace >= 22.0D && upperVsFace >= 12.0D;
    }

    private static int[][] pixels(NativeImage image, int[][] coords) {
        // Keeps the low three bytes of each pixel as three channels; the top byte is dropped, so
        // fully transparent pixels are compared by colour alone.
        int[][] pixels = new int[coords.length][3];
        for (int i = 0; i < coords.length; i++) {
            int pixel = image.m_84985_(coords[i][0], coords[i][1]);
            pixels[i][0] = pixel & 255;
            pixels[i][1] = (pixel >> 8) & 255;
            pixels[i][2] = (pixel >> 16) & 255;
        }
        return pixels;
    }

    /**
     * Mean over every pair from a and b; a 2-pixel row against 6 face pixels averages 12
     * distances. Returns 0 when either array is empty.
     */
    private static double averageDistance(int[][] a, int[][] b) {
        double total = 0.0D;
        int count = 0;
        for (int[] left : a) {
            for (int[] right : b) {
                total += colorDistance(left, right);
                count++;
            }
        }
        return count == 0 ? 0.0D : total / count;
    }

    /**
     * Euclidean distance over three 0–255 channels, ranging from 0 to about 441.7.
     */
    private static double colorDistance(int[] a, int[] b) {
        int dr = a[0] - b[0];
        int dg = a[1] - b[1];
        int db = a[2] - b[2];
        return Math.sqrt((dr * dr) + (dg * dg) + (db * db));
    }

    private static String skinCacheKey(GameProfile profile) {
        Property property = textureProperty(profile);
        if (property == null) {
            return null;
        }

        // The id falls back to the name, or "null" if both are missing. Hashing the property value
        // gives the key a new hash when the profile's textures value changes.
        String id = profile.getId() == null ? String.valueOf(profile.getName()) : profile.getId().toString();
        return id + ":" + Integer.toHexString(property.getValue().hashCode());
    }

    private static String skinUrl(GameProfile profile) {
        Property property = textureProperty(profile);
        if (property == null) {
            return null;
        }

        // The property value is Base64-encoded JSON; bad Base64 or JSON throws, which the
        // detection task catches.
        String decoded = new String(
                Base64.getDecoder().decode(property.getValue()),
                StandardCharsets.UTF_8
        );
        JsonObject root = JsonParser.parseString(decoded).getAsJsonObject();
        JsonObject textures = root.getAsJsonObject("textures");
        if (textures == null || !textures.has("SKIN")) {
            return null;
        }

        JsonObject skin = textures.getAsJsonObject("SKIN");
        // Returns null when SKIN or its url is absent, and the caller then skips the download.
        return skin != null && skin.has("url") ? skin.get("url").getAsString() : null;
    }

    private static Property textureProperty(GameProfile profile) {
        if (profile == null || profile.getProperties() == null) {
            return null;
        }

        // Only the first textures property is used when several exist.
        Collection<Property> textures = profile.getProperties().get("textures");
        return textures == null || textures.isEmpty()
                ? null
                : textures.iterator().next();
    }

    private String overlayKey(T entity) {
        // Prefixing the texture location returned by m_117347_ keeps entities whose textures
        // differ under separate keys even when their profiles match.
        ResourceLocation originalSkinTexture = this.m_117347_(entity);
        String skinLocation = originalSkinTexture == null ? "unknown" : originalSkinTexture.toString();

        if (entity instanceof FakePlayerSkinProvider provider) {
            String skinKey = skinCacheKey(provider.getPlayerProfile());
            if (skinKey != null) {
                return sanitizeKey(skinLocation + ":" + skinKey);
            }
        }

        return sanitizeKey(skinLocation);
    }

    private static String maskKey(EyeMask mask) {
        StringBuilder builder = new StringBuilder();
        mask.pixels().stream()
                .sorted((left, right) -> left.y() == right.y()
                        ? Integer.compare(left.x(), right.x())
                        : Integer.compare(left.y(), right.y()))
                .forEach(pixel -> builder.append(pixel.x()).append('_').append(pixel.y()).append(';'));
        return builder.toString();
    }

    private static String sanitizeKey(String key) {
        // Example: "minecraft:textures/entity/alex.png" becomes
        // "minecraft:textures_entity_alex.png"; colons survive, so the key still splits on them.
        return key.replaceAll("[^a-zA-Z0-9_.:-]", "_");
    }

    /**
     * Calls m_8009_(false) first, then sets f_102808_'s flag to true and f_102809_'s to false. The
     * three scale fields of f_102808_ become 1.0, 1.0 and 1.012, stretching it 1.2 percent along
     * the third axis only.
     */
    private static <T extends LivingEntity> void showOnlyPlayerHead(PlayerModel<T> model) {
        model.m_8009_(false);
        model.f_102808_.f_104207_ = true;
        model.f_102808_.f_233553_ = 1.0F;
        model.f_102808_.f_233554_ = 1.0F;
        model.f_102808_.f_233555_ = HEAD_OVERLAY_Z_SCALE;
        model.f_102809_.f_104207_ = false;
    }
}
