/*
 * Registers one global loot modifier serializer under the alexhorror namespace, so loot modifier
 * data can name the codec that builds AddDiscToChestLootModifier.
 */
package com.example.alexhorror.registry;

import com.example.alexhorror.loot.AddDiscToChestLootModifier;
import com.mojang.serialization.Codec;

import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModLootModifiers {

    public static final DeferredRegister<Codec<? extends IGlobalLootModifier>> LOOT_MODIFIER_SERIALIZERS =
            DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "alexhorror");

    /**
     * The supplier hands back the existing static CODEC. The id
     * alexhorror:add_null_moon_disc_to_chests is what modifier JSON files give as their type.
     */
    public static final RegistryObject<Codec<? extends IGlobalLootModifier>> ADD_NULL_MOON_DISC_TO_CHESTS =
            LOOT_MODIFIER_SERIALIZERS.register("add_null_moon_disc_to_chests", () -> AddDiscToChestLootModifier.CODEC);

    private ModLootModifiers() {
    }
}
