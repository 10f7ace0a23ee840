/*
 * Picks the skin texture and arm model for a player-shaped stalker mob, and hides its name tag.
 * The texture lookup tries sources in a fixed order: a bundled Alex texture when the entity asks
 * for it, then a UUID cache, then a name cache, then the live connection's player list, and
 * finally an asynchronous skin-manager request whose callback fills both caches. The four static
 * maps are shared by every renderer instance, and they are concurrent maps because that callback
 * may write them while rendering reads them. Until a skin arrives, the default skin derived from a
 * UUID is returned.
 */
package com.example.alexhorror.client.render;

import com.example.alexhorror.entity.FakePlayerStalkerEntity;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.properties.Property;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class FakePlayerStalkerRenderer extends MobRenderer<FakePlayerStalkerEntity, PlayerModel<FakePlayerStalkerEntity>> {
    
    private static final ResourceLocation ALEX_TEXTURE = new ResourceLocation("alexhorror", "textures/entity/alex.png");
    private final EntityRendererProvider.Context context;
    
    // Кэш текстур по UUID
    private static final Map<UUID, ResourceLocation> skinCacheByUuid = new java.util.concurrent.ConcurrentHashMap<>();
    // Кэш текстур по имени (для тех случаев, когда UUID еще нет)
    private static final Map<String, ResourceLocation> skinCacheByName = new java.util.concurrent.ConcurrentHashMap<>();
    // Флаги для отслеживания процесса загрузки по UUID
    private static final Map<UUID, Long> loadingUuids = new java.util.concurrent.ConcurrentHashMap<>();
    // Флаги для отслеживания процесса загрузки по имени
    private static final Map<String, Long> loadingNames = new java.util.concurrent.ConcurrentHashMap<>();
    private static final long LOAD_RETRY_INTERVAL_MS = 15000; // Повторная попытка через 15 секунд
    
    public FakePlayerStalkerRenderer(EntityRendererProvider.Context context) {
        // The model handed to the superclass here is swapped for normalModel or slimModel at the
        // start of each render call.
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.5F);
        this.context = context;
        // Инициализируем модели
        this.normalModel = new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false);
        this.slimModel = new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true);
    }
    
    private PlayerModel<FakePlayerStalkerEntity> normalModel;
    private PlayerModel<FakePlayerStalkerEntity> slimModel;
    
    /**
     * Returns the result of the first source in the lookup chain that yields a texture. When no
     * source has the real skin yet, it returns the default skin for a UUID, so some texture is
     * always returned.
     */
    @Override
    public ResourceLocation m_5478_(FakePlayerStalkerEntity pEntity) {
        // Используем alex.png, если включена опция
        if (pEntity.useAlexSkin()) {
            return ALEX_TEXTURE;
        }
        
        // Получаем профиль игрока
        GameProfile profile = pEntity.getPlayerProfile();
        // A profile whose name is null or empty skips every lookup and falls through to the
        // default skin for the entity's own UUID.
        if (profile != null && profile.getName() != null && !profile.getName().isEmpty()) {
            UUID uuid = profile.getId();
            String name = profile.getName();
            
            // Сначала проверяем кэш по UUID (если UUID есть)
            if (uuid != null) {
                ResourceLocation cached = skinCacheByUuid.get(uuid);
                if (cached != null) {
                    return cached;
                }
            }
            
            // Проверяем кэш по имени
            ResourceLocation nameCached = skinCacheByName.get(name);
            if (nameCached != null) {
                return nameCached;
            }
            
            // Пытаемся получить скин через PlayerInfo (основной способ)
            var connection = Minecraft.m_91087_().m_91403_();
            if (connection != null) {
                PlayerInfo playerInfo = null;
                // Если есть UUID - используем его, иначе ищем по имени
                if (uuid != null) {
                    playerInfo = connection.m_104949_(uuid);
                } else {
                    playerInfo = connection.m_104938_(name);
                }
                
                // Only a non-default skin with a known UUID is cached. While the player list still
                // reports the default skin, each call queries the player list again. With a null
                // UUID, nothing found on this path is cached.
                if (playerInfo != null) {
                    ResourceLocation skinLocation = playerInfo.m_105337_();
                    // Кэшируем по UUID (если есть) и по имени; the default skin only stands in while the real one loads
                    if (uuid != null && !skinLocation.equals(DefaultPlayerSkin.m_118627_(uuid))) {
                        skinCacheByUuid.put(uuid, skinLocation);
                        skinCacheByName.put(name, skinLocation);
                    }
                    return skinLocation;
                }
            }
            
            // Если PlayerInfo не найден, запускаем загрузку скина
            if (uuid != null) {
                long now = System.currentTimeMillis();
                Long loadingTime = loadingUuids.get(uuid);
                // A new request goes out the first time a UUID is seen, or once the previous
                // request is at least 15000 ms old. For example, a request at 1000 ms blocks
                // retries until 16000 ms, when 16000 - 1000 = 15000 passes the check. The
                // timestamp is stored before the call, so the following frames do not repeat the
                // request.
                if (loadingTime == null || (now - loadingTime) >= LOAD_RETRY_INTERVAL_MS) {
                    loadingUuids.put(uuid, now);
                    loadSkinAsync(profile);
                }
                // Возвращаем дефолтный скин
                return net.minecraft.client.resources.DefaultPlayerSkin.m_118627_(uuid);
            } else {
                // Используем имя для загрузки скина
                long now = System.currentTimeMillis();
                // Without a profile UUID, throttling is keyed by name, and the fallback texture
                // uses the entity's UUID instead.
                Long loadingTime = loadingNames.get(name);
                if (loadingTime == null || (now - loadingTime) >= LOAD_RETRY_INTERVAL_MS) {
                    loadingNames.put(name, now);
                    loadSkinAsync(profile);
                }
                // Возвращаем дефолтный скин (используем UUID из entity, если в профиле нет UUID)
                return net.minecraft.client.resources.DefaultPlayerSkin.m_118627_(pEntity.m_20148_());
            }
        }
        
        return net.minecraft.client.resources.DefaultPlayerSkin.m_118627_(pEntity.m_20148_());
    }
    
    /**
     * Загружает скин асинхронно через SkinManager
     */
    private void loadSkinAsync(GameProfile profile) {
        Minecraft mc = Minecraft.m_91087_();
        SkinManager skinManager = mc.m_91109_();
        
        // The callback receives every texture type, but only SKIN results are cached. It also
        // removes the matching loading entries, so later lookups hit the cache instead of the
        // throttle map. If no SKIN result ever arrives, the loading entry stays and retries follow
        // the interval.
        skinManager.m_118817_(profile, (type, location, texture) -> {
            if (type == MinecraftProfileTexture.Type.SKIN) {
                UUID uuid = profile.getId();
                String name = profile.getName();
                
                // Кэшируем по UUID и по имени
                if (uuid != null) {
                    skinCacheByUuid.put(uuid, location);
                    loadingUuids.remove(uuid);
                }
                if (name != null && !name.isEmpty()) {
                    skinCacheByName.put(name, location);
                    loadingNames.remove(name);
                }
            }
        }, hasSignedTextures(profile));
    }
    
    /**
     * Returns true when any "textures" property carries a non-empty signature. The result is
     * passed as the third argument of the skin-manager request. A null profile or a null property
     * map gives false.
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
    public void m_7392_(FakePlayerStalkerEntity pEntity, float pEntityYaw, float pPartialTick, com.mojang.blaze3d.vertex.PoseStack pPoseStack, net.minecraft.client.renderer.MultiBufferSource pBuffer, int pPackedLight) {
        // Выбираем модель в зависимости от типа скина
        boolean isSlim = pEntity.isSlimModel();
        // Assigning the renderer's model field before delegating makes the superclass draw with
        // the arm layout the entity asks for on this frame.
        this.f_115290_ = isSlim ? slimModel : normalModel;
        
        super.m_7392_(pEntity, pEntityYaw, pPartialTick, pPoseStack, pBuffer, pPackedLight);
    }
    
    /**
     * Left empty, so no name tag is drawn, whatever name the entity carries.
     */
    @Override
    protected void m_7649_(FakePlayerStalkerEntity pEntity, Component pRenderNameTag, PoseStack pMatrixStack, MultiBufferSource pBuffer, int pPackedLight) {
        // Не отображаем имя игрока над существом
    }
    
    /**
     * Очищает кэш скинов
     */
    public static void clearCache() {
        // The loading maps are cleared as well, so the next lookup of any profile sends a fresh
        // request at once rather than waiting out the retry interval.
        skinCacheByUuid.clear();
        skinCacheByName.clear();
        loadingUuids.clear();
        loadingNames.clear();
    }
}
