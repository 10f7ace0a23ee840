/*
 * Declares the photo frame block in a deferred block register and adds its block item to the mod's
 * item register on request. It also lists the block in one creative tab. Both the block item and
 * the tab entry resolve the block through its RegistryObject, so neither touches the block until
 * Forge has registered it.
 */
package com.example.alexhorror.registry;

import com.example.alexhorror.photomemory.PhotoFrameBlock;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "alexhorror");

    /**
     * The supplier runs only when Forge fires the block registry event, so a new PhotoFrameBlock
     * is built then and not when this class loads.
     */
    public static final RegistryObject<Block> PHOTO_FRAME = BLOCKS.register("photo_frame", () ->
            new PhotoFrameBlock(BlockBehaviour.Properties.m_284310_()
                    .m_60978_(0.4F)
                    .m_60918_(SoundType.f_56736_)
                    .m_60955_()));

    private ModBlocks() {
    }

    /**
     * Package-private and called once, from the ModItems static initializer, so the photo frame
     * item is queued before the music disc. A second call would register the name photo_frame
     * twice in the same register.
     */
    static void registerBlockItems() {
        ModItems.ITEMS.register("photo_frame", () -> new BlockItem(PHOTO_FRAME.get(), new Item.Properties()));
    }

    @Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ModBusEvents {
        /**
         * The private constructor blocks instances; the subscriber is found through its static
         * methods.
         */
        private ModBusEvents() {
        }

        @SubscribeEvent
        public static void buildCreativeTabContents(BuildCreativeModeTabContentsEvent event) {
            // This event fires once for each tab, so this check puts the photo frame into a single
            // vanilla tab and leaves every other tab unchanged.
            if (event.getTabKey() == CreativeModeTabs.f_256791_) {
                // Accepting the block works through its item form, which exists only because
                // registerBlockItems queued a BlockItem for it.
                event.accept(PHOTO_FRAME);
            }
        }
    }
}
