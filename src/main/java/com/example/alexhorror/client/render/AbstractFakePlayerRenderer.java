/*
 * Resolves a skin texture for fake-player mobs and draws them with an animated player model. A
 * skin lookup tries the UUID cache, then the name cache, then the client connection's player info;
 * on a miss it starts a throttled async load through the skin manager and returns a default skin
 * meanwhile. The load callback fills both caches and clears the matching loading marker. All four
 * maps are static, so every renderer instance shares them until clearCache empties them. Before
 * each draw the model field is swapped between the normal and slim instances built in the
 * constructor.
 */
package com.example.alexhorror.client.render;

import com.example.alexhorror.client.model.AnimatedPlayerModel;
import com.example.alexhorror.entity.FakePlayerAnimationState;
import com.example.alexhorror.entity.FakePlayerSkinProvider;
import com.example.alexhorror.entity.WhiteEyesRevealState;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.properties.Property;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

public abstract class AbstractFakePlayerRenderer<T extends Mob & FakePlayerAnimationState & FakePlayerSkinProvider>
        extends HumanoidMobRenderer<T, AnimatedPlayerModel<T>> {

    protected final EntityRendererProvider.Context context;
    /**
     * Resolved skins keyed by profile UUID and by profile name; ConcurrentHashMap lets the
     * skin-manager callback write while lookups read.
     */
    private static final Map<UUID, ResourceLocation> SKIN_CACHE_BY_UUID = new ConcurrentHashMap<>();
    private static final Map<String, ResourceLocation> SKIN_CACHE_BY_NAME = new ConcurrentHashMap<>();
    /**
     * Values are the millisecond time of the last load request for that key, used to throttle
     * repeats.
     */
    private static final Map<UUID, Long> LOADING_UUIDS = new ConcurrentHashMap<>();
    private static final Map<String, Long> LOADING_NAMES = new ConcurrentHashMap<>();
    private static final long LOAD_RETRY_INTERVAL_MS = 15000L;

    /**
     * Two separate instances, one per arm width; the one passed to super is replaced by one of
     * these on the first draw.
     */
    private AnimatedPlayerModel<T> normalModel;
    private AnimatedPlayerModel<T> slimModel;

    protected AbstractFakePlayerRenderer(EntityRendererProvider.Context context) {
        // Используем нашу кастомную модель вместо стандартной PlayerModel
        super(context, new AnimatedPlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.5f);
        this.context = context;

        // Слой для предметов в руках
        this.m_115326_((RenderLayer) new ItemInHandLayer(this, context.m_234598_()));

        // Стандартный слой для брони
        this.m_115326_((RenderLayer) new HumanoidArmorLayer(this,
                new HumanoidModel(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel(context.m_174023_(ModelLayers.f_171165_)),
                context.m_266367_()
        ));

        // Добавляем слой с белыми глазами, который работает с нашей моделью
        this.m_115326_(WhiteEyesOverlayLayer.animatedPlayerHead(this, context,
                entity -> entity instanceof WhiteEyesRevealState state && state.hasWhiteEyesRevealed()
        ));

        // Инициализируем модели для обоих типов скинов
        this.normalModel = new AnimatedPlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false);
        this.slimModel = new AnimatedPlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true);
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        GameProfile profile = entity.getPlayerProfile();

        // A missing or empty name skips every lookup and uses the default skin derived from the
        // entity's own UUID.
        if (profile == null || profile.getName() == null || profile.getName().isEmpty()) {
            return DefaultPlayerSkin.m_118627_(entity.m_20148_());
        }

        UUID uuid = profile.getId();
        String name = profile.getName();

        if (uuid != null) {
            ResourceLocation cached = SKIN_CACHE_BY_UUID.get(uuid);
            if (cached != null) {
                return cached;
            }
        }

        // Reached on a UUID cache miss or when the profile has no UUID.
        ResourceLocation nameCached = SKIN_CACHE_BY_NAME.get(name);
        if (nameCached != null) {
            return nameCached;
        }

        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        if (connection != null) {
            PlayerInfo info;
            if (uuid != null) {
                info = connection.m_104949_(uuid);
            } else {
                info = connection.m_104938_(name);
            }

            if (info != null) {
                ResourceLocation skinLocation = info.m_105337_();
                // Only a skin that differs from the UUID's default is cached, so a placeholder is
                // not pinned and a later real skin can take its place; it is still returned either
                // way. Nothing is cached when the UUID is null.
                if (uuid != null && !skinLocation.equals(DefaultPlayerSkin.m_118627_(uuid))) {
                    SKIN_CACHE_BY_UUID.put(uuid, skinLocation);
                    SKIN_CACHE_BY_NAME.put(name, skinLocation);
                }
                return skinLocation;
            }
        }

        // The fallback default is keyed on the profile UUID when there is one, otherwise on the
        // entity's UUID.
        if (uuid != null) {
            trackAndLoad(uuid, name, profile);
            return DefaultPlayerSkin.m_118627_(uuid);
        }

        trackAndLoad(null, name, profile);
        return DefaultPlayerSkin.m_118627_(entity.m_20148_());
    }

    /**
     * Fires at most one load per key per LOAD_RETRY_INTERVAL_MS. Example: a request at 1000 ms
     * loads, one at 10000 ms is skipped (9000 < 15000), one at 16000 ms loads again.
     */
    private void trackAndLoad(UUID uuid, String name, GameProfile profile) {
        long now = System.currentTimeMillis();

        if (uuid != null) {
            Long startedAt = LOADING_UUIDS.get(uuid);
            if (startedAt == null || now - startedAt >= LOAD_RETRY_INTERVAL_MS) {
                LOADING_UUIDS.put(uuid, now);
                loadSkinAsync(profile);
            }
        } else {
            Long startedAt = LOADING_NAMES.get(name);
            if (startedAt == null || now - startedAt >= LOAD_RETRY_INTERVAL_MS) {
                LOADING_NAMES.put(name, now);
                loadSkinAsync(profile);
            }
        }
    }

    /**
     * Only a SKIN texture updates state. If no SKIN result arrives, the loading marker stays and a
     * new request waits for the retry interval.
     */
    private void loadSkinAsync(GameProfile profile) {
        Minecraft mc = Minecraft.m_91087_();
        SkinManager skinManager = mc.m_91109_();

        skinManager.m_118817_(profile, (type, location, texture) -> {
            if (type == MinecraftProfileTexture.Type.SKIN) {
                UUID uuid = profile.getId();
                String name = profile.getName();

                if (uuid != null) {
                    SKIN_CACHE_BY_UUID.put(uuid, location);
                    LOADING_UUIDS.remove(uuid);
                }
                // Empty names are never cached, matching the empty-name early return in the
                // lookup.
                if (name != null && !name.isEmpty()) {
                    SKIN_CACHE_BY_NAME.put(name, location);
                    LOADING_NAMES.remove(name);
                }
            }
        }, hasSignedTextures(profile));
    }

    /**
     * True when any "textures" property carries a non-empty signature; false for a null profile,
     * null properties or no signed entry. The result is the last argument of the skin-manager
     * call.
     */
    private static boolean hasSignedTextures(GameProfile profile) {
        if (profile == null || profile.getProperties() == null) {
            return false;
        }

        for (Property property : profile.getProperties().get("textures")) {
            String signature = property.getSignature();
            if (signature != null && !signature.isEmpty()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Выбираем модель в зависимости от скина
        boolean slim = entity.isSlimModel();
        // Chosen per call because one renderer draws many entities with differing arm widths.
        this.f_115290_ = slim ? this.slimModel : this.normalModel;
        
        // m_20340_(true) is called only when both name checks pass and m_20151_ is false.
        if (entity != null && entity.m_8077_() && entity.m_6052_() && !entity.m_20151_()) {
            entity.m_20340_(true);
        }
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    protected boolean m_6512_(T entity) {
        // Same test as shouldShowName below, so both paths agree.
        return entity != null && entity.m_8077_() && entity.m_6052_();
    }

    protected boolean shouldShowName(T entity, double distanceToCameraSq) {
        return entity != null && entity.m_8077_() && entity.m_6052_();
    }

    @Override
    protected void m_7546_(T entity, PoseStack poseStack, float partialTickTime) {
        // Shrinks the pose by 0.9375 on all three axes before super applies its own transform.
        float scale = 0.9375F;
        poseStack.m_85841_(scale, scale, scale);
        super.m_7546_(entity, poseStack, partialTickTime);
    }

    /**
     * Empties caches and loading markers; a load already in flight can still repopulate them
     * through its callback.
     */
    public static void clearCache() {
        SKIN_CACHE_BY_UUID.clear();
        SKIN_CACHE_BY_NAME.clear();
        LOADING_UUIDS.clear();
        LOADING_NAMES.clear();
    }
}
