/*
 * Holds the mod's deferred item register and fills it when the class is first loaded. The photo
 * frame block item goes in first, then a rare music disc for the null moon sound. The disc is
 * listed in one creative tab through a mod bus subscriber.
 */
package com.example.alexhorror.registry;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.RecordItem;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModItems {

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "alexhorror");

    /** Jukebox disc playing {@link ModSounds#NULL_MOON}. */
    public static final RegistryObject<Item> NULL_MOON_MUSIC_DISC;

    /** Registers the block items before the music disc. */
    static {
        // ITEMS is declared above this block, so it is already set when registerBlockItems adds to
        // it. If the declaration moved below, it would still be null at this call. The call also
        // puts the photo frame item ahead of the disc.
        ModBlocks.registerBlockItems();
        // Forge's RecordItem takes the comparator output, the sound supplier, the properties and
        // the length in ticks. At 20 ticks per second, 3407 ticks is about 170 seconds.
        NULL_MOON_MUSIC_DISC = ITEMS.register("null_moon_music_disc", () ->
                new RecordItem(12, ModSounds.NULL_MOON,
                        new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE),
                        3407));
    }

    private ModItems() {
    }

    @Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static class ModBusEvents {
        @SubscribeEvent
        public static void buildCreativeTabContents(BuildCreativeModeTabContentsEvent event) {
            // Only the tab matching this key receives the disc; every other tab's event passes
            // through unchanged.
            if (event.getTabKey() == CreativeModeTabs.f_256869_) {
                event.accept(NULL_MOON_MUSIC_DISC);
            }
        }
    }
}
