/*
 * Registers this mod's entity renderers on the client and, once client setup runs, adjusts the
 * optional EMF library through reflection. EMF's config is changed and saved first, then a
 * vanilla-model condition is registered with EMF for a fixed set of this mod's entity types. No
 * part of the EMF code is referenced at compile time. Any missing class, method or field is
 * swallowed, so the game runs the same with or without EMF installed.
 */
package com.example.alexhorror.client;

import com.example.alexhorror.client.render.FakePlayerMinerRenderer;
import com.example.alexhorror.client.render.FakePlayerRenderer;
import com.example.alexhorror.client.render.FakePlayerStalkerRenderer;
import com.example.alexhorror.client.render.HauntedIronGolemRenderer;
import com.example.alexhorror.client.render.WhiteEyeCatRenderer;
import com.example.alexhorror.registry.ModEntities;

import java.lang.reflect.Field;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-side mod event subscriber. Handles entity renderer registration
 * and optional EMF setup.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientModEvents {

    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // A vanilla EntityType constant is given a renderer from this mod, so that type is drawn
        // by HauntedIronGolemRenderer.
        event.registerEntityRenderer(EntityType.f_20460_, HauntedIronGolemRenderer::new);
        event.registerEntityRenderer(ModEntities.WHITE_EYE_CAT.get(), WhiteEyeCatRenderer::new);
        event.registerEntityRenderer(ModEntities.FAKE_PLAYER.get(), FakePlayerRenderer::new);
        event.registerEntityRenderer(ModEntities.FAKE_PLAYER_MINER.get(), FakePlayerMinerRenderer::new);
        event.registerEntityRenderer(ModEntities.FAKE_PLAYER_STALKER.get(), FakePlayerStalkerRenderer::new);
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the EMF changes to the main thread, after the parallel setup work has
        // finished.
        event.enqueueWork(ClientModEvents::tryRestrictEmfToClientPlayer);
    }

    /**
     * Turns off EMF's onlyClientPlayerModel option through reflection and saves
     * EMF's config, then registers the vanilla model condition for our entities.
     */
    private static void tryRestrictEmfToClientPlayer() {
        // A null handler or config returns from the whole method, which also skips the condition
        // registration below. A thrown error instead falls through to that registration.
        try {
            Class<?> emfClass = Class.forName("traben.entity_model_features.EMF");
            Object configHandler = emfClass.getMethod("config").invoke(null);
            if (configHandler == null) return;

            Object config = configHandler.getClass().getMethod("getConfig").invoke(configHandler);
            if (config == null) return;

            // getField finds only public fields, and setBoolean throws unless the field is a
            // boolean. Either failure lands in the catch.
            Field field = config.getClass().getField("onlyClientPlayerModel");
            field.setBoolean(config, false);
            // Writes the changed value to EMF's config file, so it persists beyond this session.
            configHandler.getClass().getMethod("saveToFile").invoke(configHandler);
        } catch (Throwable ignored) {
            // EMF is optional. Missing API or a changed EMF version should not crash the game.
        }

        tryRegisterEmfVanillaModelCondition();
    }

    private static void tryRegisterEmfVanillaModelCondition() {
        try {
            // Holds the string form of each tracked EntityType as returned by m_20675_. The
            // condition matches these strings against EMF's type string.
            java.util.HashSet<String> types = new java.util.HashSet<>();
            types.add(ModEntities.ALEX.get().m_20675_());
            types.add(ModEntities.WHITE_EYE_CAT.get().m_20675_());
            types.add(ModEntities.HEROBREE_COW.get().m_20675_());
            types.add(ModEntities.FAKE_PLAYER_MINER.get().m_20675_());
            types.add(ModEntities.FAKE_PLAYER_STALKER.get().m_20675_());

            // Answers true only when EMF reports a type string found in the set. Any reflection
            // error answers false, so the callback never throws back into EMF.
            java.util.function.Function<Object, Boolean> condition = emfEntity -> {
                try {
                    String type = (String) emfEntity.getClass().getMethod("emf$getTypeString").invoke(emfEntity);
                    return type != null && types.contains(type);
                } catch (Throwable ignored) {
                    return false;
                }
            };

            Class<?> apiClass = Class.forName("traben.entity_model_features.EMFAnimationApi");
            // Looked up by its exact Function parameter type, so a signature change in EMF simply
            // ends in the catch.
            apiClass.getMethod("registerVanillaModelCondition", java.util.function.Function.class).invoke(null, condition);
        } catch (Throwable ignored) {
            // EMF is optional.
        }
    }
}
