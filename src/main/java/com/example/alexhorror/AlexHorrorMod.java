/*
 * Bootstraps the mod. The constructor registers the common config file, attaches every deferred
 * registry to the mod event bus, and queues network setup for the common-setup phase. Camera
 * integration listeners join the game-wide Forge bus only when a compatibility check passes. Two
 * nested subscriber classes handle mod-bus events: a client-only one wires up the config screen
 * and the entity and block-entity renderers, and one that runs on both sides supplies attribute
 * sets. The renderer and attribute handlers list the same ten entity types.
 */
package com.example.alexhorror;

import com.example.alexhorror.client.AlexConfigScreen;
import com.example.alexhorror.client.render.AlexRenderer;
import com.example.alexhorror.client.render.CaveFindAlexRenderer;
import com.example.alexhorror.client.render.FakePlayerMinerRenderer;
import com.example.alexhorror.client.render.FakePlayerRenderer;
import com.example.alexhorror.client.render.FakePlayerStalkerRenderer;
import com.example.alexhorror.client.render.HerobreeCowRenderer;
import com.example.alexhorror.client.render.LogPlayerRenderer;
import com.example.alexhorror.client.render.NullRenderer;
import com.example.alexhorror.client.render.PhotoFrameBlockEntityRenderer;
import com.example.alexhorror.client.render.WhiteEyeCatRenderer;
import com.example.alexhorror.config.DiscLootConfig;
import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.entity.CaveFindAlexEntity;
import com.example.alexhorror.entity.FakePlayerEntity;
import com.example.alexhorror.entity.FakePlayerMinerEntity;
import com.example.alexhorror.entity.FakePlayerStalkerEntity;
import com.example.alexhorror.entity.HerobreeCowEntity;
import com.example.alexhorror.entity.LogPlayerEntity;
import com.example.alexhorror.entity.NullEntity;
import com.example.alexhorror.entity.StaringChickenEntity;
import com.example.alexhorror.entity.WhiteEyeCatEntity;
import com.example.alexhorror.integration.ExposureCameraIntegration;
import com.example.alexhorror.integration.ExposureIntegrationCompat;
import com.example.alexhorror.network.ModNetwork;
import com.example.alexhorror.registry.ModBlockEntities;
import com.example.alexhorror.registry.ModBlocks;
import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.registry.ModItems;
import com.example.alexhorror.registry.ModLootModifiers;
import com.example.alexhorror.registry.ModSounds;
import com.mojang.logging.LogUtils;

import net.minecraft.client.renderer.entity.ChickenRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(AlexHorrorMod.MODID)
public class AlexHorrorMod {
    public static final Logger LOGGER = LogUtils.getLogger();
    public static final String MODID = "alexhorror";
    /**
     * The file name the COMMON config spec is saved under. It contains spaces and parentheses, so
     * anything that locates the file on disk has to use this exact string rather than one built
     * from MODID.
     */
    public static final String CONFIG_FILE_NAME = "Herobree (The other Alex)-common.toml";

    public AlexHorrorMod() {
        // Registered as COMMON, so the DiscLootConfig values load on both dedicated servers and
        // clients, under the custom file name instead of the default name derived from the mod id.
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.COMMON,
                DiscLootConfig.SPEC,
                CONFIG_FILE_NAME
        );

        // This bus carries registration and lifecycle events for this mod only; game events are
        // registered on MinecraftForge.EVENT_BUS instead.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Each deferred register has to be attached here, during construction, or its entries are
        // never created, and later .get() calls on them, such as those in the handlers below,
        // would fail.
        ModSounds.SOUND_EVENTS.register(modBus);
        ModBlocks.BLOCKS.register(modBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modBus);
        ModEntities.ENTITIES.register(modBus);
        ModItems.ITEMS.register(modBus);
        ModLootModifiers.LOOT_MODIFIER_SERIALIZERS.register(modBus);
        // commonSetup fires after registration has finished, so the network code it queues can
        // rely on the registered content.
        modBus.addListener(this::commonSetup);

        // The camera listeners go on the game-wide bus, not the mod bus, and only when the
        // compatibility check allows it; otherwise the class is never registered.
        if (ExposureIntegrationCompat.canUseCameraExtraDataHooks()) {
            MinecraftForge.EVENT_BUS.register(ExposureCameraIntegration.class);
        }
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork runs ModNetwork.register on the main thread once parallel mod setup ends,
        // instead of on the setup worker that calls this handler.
        event.enqueueWork(ModNetwork::register);
    }

    /**
     * Dist.CLIENT keeps dedicated servers from loading this class, which matters because it refers
     * to renderer and screen classes that exist only on the client.
     */
    @Mod.EventBusSubscriber(modid = AlexHorrorMod.MODID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class ClientEvents {
        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // Registers a factory so the mod list's config button opens AlexConfigScreen, passing
            // along the screen it was opened from.
            event.enqueueWork(() -> ModLoadingContext.get().registerExtensionPoint(
                    ConfigScreenHandler.ConfigScreenFactory.class,
                    () -> new ConfigScreenHandler.ConfigScreenFactory(
                            (minecraft, previousScreen) -> new AlexConfigScreen(previousScreen))));
        }

        @SubscribeEvent
        public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
            // No custom layer definitions are registered
        }

        /**
         * Each entity type gets its own renderer except STARING_CHICKEN, which reuses the vanilla
         * ChickenRenderer. PHOTO_FRAME is the only block entity given a renderer.
         */
        @SubscribeEvent
        public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(ModEntities.ALEX.get(), AlexRenderer::new);
            event.registerEntityRenderer(ModEntities.NULL.get(), NullRenderer::new);
            event.registerEntityRenderer(ModEntities.WHITE_EYE_CAT.get(), WhiteEyeCatRenderer::new);
            event.registerEntityRenderer(ModEntities.STARING_CHICKEN.get(), ChickenRenderer::new);
            event.registerEntityRenderer(ModEntities.HEROBREE_COW.get(), HerobreeCowRenderer::new);
            event.registerEntityRenderer(ModEntities.FAKE_PLAYER.get(), FakePlayerRenderer::new);
            event.registerEntityRenderer(ModEntities.FAKE_PLAYER_MINER.get(), FakePlayerMinerRenderer::new);
            event.registerEntityRenderer(ModEntities.FAKE_PLAYER_STALKER.get(), FakePlayerStalkerRenderer::new);
            event.registerEntityRenderer(ModEntities.CAVE_FIND_ALEX.get(), CaveFindAlexRenderer::new);
            event.registerEntityRenderer(ModEntities.LOG_PLAYER.get(), LogPlayerRenderer::new);
            event.registerBlockEntityRenderer(ModBlockEntities.PHOTO_FRAME.get(), PhotoFrameBlockEntityRenderer::new);
        }
    }

    /**
     * No dist is set, so this subscriber runs on both client and server, and attribute sets are
     * available wherever the entities are created.
     */
    @Mod.EventBusSubscriber(modid = AlexHorrorMod.MODID, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static class ModBusEvents {
        @SubscribeEvent
        public static void onAttributes(EntityAttributeCreationEvent event) {
            // Each line pairs an entity type with its class's attribute builder, finished with
            // m_22265_. WHITE_EYE_CAT and STARING_CHICKEN take theirs from m_28168_ and m_28263_
            // rather than from createAttributes.
            event.put(ModEntities.ALEX.get(), AlexEntity.createAttributes().m_22265_());
            event.put(ModEntities.NULL.get(), NullEntity.createAttributes().m_22265_());
            event.put(ModEntities.WHITE_EYE_CAT.get(), WhiteEyeCatEntity.m_28168_().m_22265_());
            event.put(ModEntities.STARING_CHICKEN.get(), StaringChickenEntity.m_28263_().m_22265_());
            event.put(ModEntities.HEROBREE_COW.get(), HerobreeCowEntity.createAttributes().m_22265_());
            event.put(ModEntities.FAKE_PLAYER.get(), FakePlayerEntity.createAttributes().m_22265_());
            event.put(ModEntities.FAKE_PLAYER_MINER.get(), FakePlayerMinerEntity.createAttributes().m_22265_());
            event.put(ModEntities.FAKE_PLAYER_STALKER.get(), FakePlayerStalkerEntity.createAttributes().m_22265_());
            event.put(ModEntities.CAVE_FIND_ALEX.get(), CaveFindAlexEntity.createAttributes().m_22265_());
            event.put(ModEntities.LOG_PLAYER.get(), LogPlayerEntity.createAttributes().m_22265_());
        }
    }
}
