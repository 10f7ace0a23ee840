/*
 * Builds the mod's single Forge SimpleChannel and registers its thirteen message types, each with
 * its encode, decode and handle methods. register must run before any packet is sent, and every
 * packet class sends through ModNetwork.CHANNEL. No direction is given at registration, so each
 * handler decides for itself which side acts, through getSender or DistExecutor.
 */
package com.example.alexhorror.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class ModNetwork {
    /**
     * Both accept predicates compare against this string, so a client and server whose strings
     * differ are rejected as incompatible; any change to a packet's wire layout needs both sides
     * updated together.
     */
    private static final String PROTOCOL_VERSION = "1";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("alexhorror", "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    public static void register() {
        // Ids come from call order, starting at 0: ClientPerspectivePacket gets 0,
        // ClientMusicStatePacket gets 1, and StaringChickenPacket gets 12. Both sides must
        // register the same classes in the same order, because inserting or reordering a line
        // shifts every later id and a packet would then be decoded as another type.
        int id = 0;
        CHANNEL.registerMessage(id++, ClientPerspectivePacket.class, 
                ClientPerspectivePacket::encode,
                ClientPerspectivePacket::decode,
                ClientPerspectivePacket::handle);
        
        CHANNEL.registerMessage(id++, ClientMusicStatePacket.class,
                ClientMusicStatePacket::encode,
                ClientMusicStatePacket::decode,
                ClientMusicStatePacket::handle);

        CHANNEL.registerMessage(id++, DoppelgangerSpawnPacket.class,
                DoppelgangerSpawnPacket::encode,
                DoppelgangerSpawnPacket::decode,
                DoppelgangerSpawnPacket::handle);

        CHANNEL.registerMessage(id++, DoppelgangerClearPacket.class,
                DoppelgangerClearPacket::encode,
                DoppelgangerClearPacket::decode,
                DoppelgangerClearPacket::handle);

        CHANNEL.registerMessage(id++, MoonEyesStatePacket.class,
                MoonEyesStatePacket::encode,
                MoonEyesStatePacket::decode,
                MoonEyesStatePacket::handle);

        CHANNEL.registerMessage(id++, MoonEyesFlickerPacket.class,
                MoonEyesFlickerPacket::encode,
                MoonEyesFlickerPacket::decode,
                MoonEyesFlickerPacket::handle);

        CHANNEL.registerMessage(id++, MoogCityEffectPacket.class,
                MoogCityEffectPacket::encode,
                MoogCityEffectPacket::decode,
                MoogCityEffectPacket::handle);

        CHANNEL.registerMessage(id++, HomeReplicaSilencePacket.class,
                HomeReplicaSilencePacket::encode,
                HomeReplicaSilencePacket::decode,
                HomeReplicaSilencePacket::handle);

        // The capture, upload, image request and image data packets form the photo memory round
        // trip, described in their own classes.
        CHANNEL.registerMessage(id++, PhotoMemoryCapturePacket.class,
                PhotoMemoryCapturePacket::encode,
                PhotoMemoryCapturePacket::decode,
                PhotoMemoryCapturePacket::handle);

        CHANNEL.registerMessage(id++, PhotoMemoryUploadPacket.class,
                PhotoMemoryUploadPacket::encode,
                PhotoMemoryUploadPacket::decode,
                PhotoMemoryUploadPacket::handle);

        CHANNEL.registerMessage(id++, PhotoMemoryImageRequestPacket.class,
                PhotoMemoryImageRequestPacket::encode,
                PhotoMemoryImageRequestPacket::decode,
                PhotoMemoryImageRequestPacket::handle);

        CHANNEL.registerMessage(id++, PhotoMemoryImageDataPacket.class,
                PhotoMemoryImageDataPacket::encode,
                PhotoMemoryImageDataPacket::decode,
                PhotoMemoryImageDataPacket::handle);

        CHANNEL.registerMessage(id++, StaringChickenPacket.class,
                StaringChickenPacket::encode,
                StaringChickenPacket::decode,
                StaringChickenPacket::handle);
    }
}
