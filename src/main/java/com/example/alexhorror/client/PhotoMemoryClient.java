/*
 * Takes a picture from another entity's point of view when the server asks for one, uploads it as
 * a small PNG, and turns PNG images the server sends back into dynamic textures keyed by memory
 * id. requestCapture stores one PendingCapture with the current camera settings. onClientTick
 * waits out its delay, then captureObserverView renders from the observer, screenshots, restores
 * the settings and hands a downscaled copy to a one-thread executor, which encodes it and sends it
 * from the main thread. textureFor and receiveMemoryImage share two maps so that each unknown id
 * is requested once, and logging out clears all of this state.
 */
package com.example.alexhorror.client;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.network.ModNetwork;
import com.example.alexhorror.network.PhotoMemoryImageRequestPacket;
import com.example.alexhorror.network.PhotoMemoryUploadPacket;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PhotoMemoryClient {
    /**
     * Returned for a null id and for any id whose image has not arrived yet.
     */
    private static final ResourceLocation FALLBACK_TEXTURE = ResourceLocation.withDefaultNamespace("textures/block/black_concrete.png");
    private static final int SHARED_CAPTURE_WIDTH = 320;
    private static final int SHARED_CAPTURE_HEIGHT = 180;
    /**
     * 256 * 1024 = 262144 bytes; an encoded PNG longer than this is logged and never sent.
     */
    private static final int MAX_SHARED_CAPTURE_BYTES = 256 * 1024;
    /**
     * One thread, so encodes run one at a time in submission order; as a daemon thread it does not
     * keep the JVM alive.
     */
    private static final ExecutorService SAVE_EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "AlexHorror-PhotoMemorySave");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Only one capture can wait at a time, so a new request replaces one that has not fired yet.
     */
    @Nullable
    private static PendingCapture pendingCapture;
    private static final Map<UUID, ResourceLocation> memoryTextures = new HashMap<>();
    /**
     * Ids whose image has been requested but not yet loaded. An id whose image fails to decode
     * stays here, so it is not requested again until logout.
     */
    private static final Set<UUID> requestedMemories = new HashSet<>();

    private PhotoMemoryClient() {
    }

    public static void requestCapture(int observerEntityId, UUID captureRequestId) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }

        // If the client world has no entity with this id, the request is dropped with a chat
        // notice, and nothing is stored.
        Entity observer = minecraft.f_91073_.m_6815_(observerEntityId);
        if (observer == null) {
            minecraft.f_91074_.m_5661_(Component.m_237113_("[PhotoMemory] Observer entity is not visible on client yet."), false);
            return;
        }

        // The camera entity, camera type and f_92062_ are saved here so restoreCamera can put them
        // back later. With a delay of 1, the first END tick lowers it to 0 and the second tick
        // captures.
        pendingCapture = new PendingCapture(
                observerEntityId,
                captureRequestId,
                minecraft.m_91288_(),
                minecraft.f_91066_.m_92176_(),
                minecraft.f_91066_.f_92062_,
                1
        );
    }

    public static ResourceLocation textureFor(@Nullable UUID memoryId) {
        if (memoryId == null) {
            return FALLBACK_TEXTURE;
        }

        ResourceLocation texture = memoryTextures.get(memoryId);
        if (texture != null) {
            return texture;
        }

        // add returns false for an id already pending, so repeated calls during rendering send at
        // most one packet per id.
        if (requestedMemories.add(memoryId)) {
            ModNetwork.CHANNEL.sendToServer(new PhotoMemoryImageRequestPacket(memoryId));
        }
        return FALLBACK_TEXTURE;
    }

    public static void receiveMemoryImage(UUID memoryId, byte[] pngBytes) {
        Minecraft minecraft = Minecraft.m_91087_();
        try {
            NativeImage image = NativeImage.m_85058_(new ByteArrayInputStream(pngBytes));
            ResourceLocation location = ResourceLocation.fromNamespaceAndPath(
                    "alexhorror",
                    "dynamic/photo_memory/shared_" + memoryId.toString().replace("-", "")
            );
            minecraft.m_91097_().m_118495_(location, new DynamicTexture(image));
            memoryTextures.put(memoryId, location);
            requestedMemories.remove(memoryId);
        } catch (IOException ex) {
            AlexHorrorMod.LOGGER.warn("[PhotoMemory] failed to load shared memory image id={}", memoryId, ex);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        PendingCapture capture = pendingCapture;
        if (capture == null) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // Without a world or player, the saved camera state is put back and the capture is
        // dropped.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            restoreCamera(minecraft);
            pendingCapture = null;
            return;
        }

        Entity observer = minecraft.f_91073_.m_6815_(capture.observerEntityId);
        // The camera has not been changed yet at this point, so dropping the capture needs no
        // restore.
        if (observer == null) {
            pendingCapture = null;
            return;
        }

        if (capture.delayTicks > 0) {
            capture.delayTicks--;
            return;
        }

        captureObserverView(minecraft, observer);
        // This must come after the capture, because restoreCamera and the request id lookup inside
        // captureObserverView both read pendingCapture.
        pendingCapture = null;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        pendingCapture = null;
        memoryTextures.clear();
        requestedMemories.clear();
    }

    /**
     * All three camera settings change before m_109089_ and the screenshot. The finally block
     * restores them from pendingCapture whether the capture succeeds or throws.
     */
    private static void captureObserverView(Minecraft minecraft, Entity observer) {
        try {
            minecraft.f_91066_.f_92062_ = true;
            minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            minecraft.m_91118_(observer);
            minecraft.f_91063_.m_109089_(minecraft.m_91296_(), System.nanoTime(), new PoseStack());

            NativeImage image = Screenshot.m_92279_(minecraft.m_91385_());
            NativeImage sharedImage = resizeCapture(image);
            // The full-size frame is no longer needed. The resized copy is owned by the executor
            // task from here on, and that task closes it.
            image.close();
            UUID captureRequestId = pendingCapture.captureRequestId;
            SAVE_EXECUTOR.execute(() -> uploadCaptureAsync(minecraft, sharedImage, captureRequestId));
        } catch (Exception ex) {
            AlexHorrorMod.LOGGER.warn("[PhotoMemory] capture failed", ex);
            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(Component.m_237113_("[PhotoMemory] Capture failed: " + ex.getClass().getSimpleName()), false);
            }
        } finally {
            restoreCamera(minecraft);
        }
    }

    /**
     * Runs on the save thread, so PNG encoding stays off the main thread. The size check, the send
     * and any failure message are posted back with minecraft.execute, and the finally block closes
     * the image on every path.
     */
    private static void uploadCaptureAsync(Minecraft minecraft, NativeImage sharedImage, UUID captureRequestId) {
        try {
            byte[] sharedBytes = encodePngBytes(sharedImage);
            minecraft.execute(() -> {
                // For example, a 300000-byte PNG exceeds 262144, so it is logged and not uploaded.
                if (sharedBytes.length <= MAX_SHARED_CAPTURE_BYTES) {
                    ModNetwork.CHANNEL.sendToServer(new PhotoMemoryUploadPacket(captureRequestId, sharedBytes));
                } else {
                    AlexHorrorMod.LOGGER.warn("[PhotoMemory] shared capture too large id={} bytes={}", captureRequestId, sharedBytes.length);
                }
            });
        } catch (Exception ex) {
            AlexHorrorMod.LOGGER.warn("[PhotoMemory] async upload encode failed id={}", captureRequestId, ex);
            minecraft.execute(() -> {
                if (minecraft.f_91074_ != null) {
                    minecraft.f_91074_.m_5661_(Component.m_237113_("[PhotoMemory] Upload failed: " + ex.getClass().getSimpleName()), false);
                }
            });
        } finally {
            sharedImage.close();
        }
    }

    // Nearest-neighbour downscale to the fixed shared capture size.
    private static NativeImage resizeCapture(NativeImage source) {
        NativeImage resized = new NativeImage(SHARED_CAPTURE_WIDTH, SHARED_CAPTURE_HEIGHT, false);
        int sourceWidth = source.m_84982_();
        int sourceHeight = source.m_85084_();
        for (int y = 0; y < SHARED_CAPTURE_HEIGHT; y++) {
            // For a 1920x1080 source, row 179 reads source row 179 * 1080 / 180 = 1074, and column
            // 319 reads 319 * 1920 / 320 = 1914. Math.min keeps the index at or below the last row
            // or column.
            int sourceY = Math.min(sourceHeight - 1, y * sourceHeight / SHARED_CAPTURE_HEIGHT);
            for (int x = 0; x < SHARED_CAPTURE_WIDTH; x++) {
                int sourceX = Math.min(sourceWidth - 1, x * sourceWidth / SHARED_CAPTURE_WIDTH);
                // Pixel values are copied unchanged, with no blending between neighbours.
                resized.m_84988_(x, y, source.m_84985_(sourceX, sourceY));
            }
        }
        return resized;
    }

    // Encodes via a temporary PNG file and reads the bytes back.
    private static byte[] encodePngBytes(NativeImage image) throws IOException {
        Path temp = Files.createTempFile("alexhorror-photo-memory-", ".png");
        try {
            image.m_85066_(temp);
            return Files.readAllBytes(temp);
        } finally {
            // A failed delete is ignored, so it neither replaces the returned bytes nor hides an
            // exception from writing or reading.
            try {
                Files.deleteIfExists(temp);
            } catch (IOException ignored) {
            }
        }
    }

    private static void restoreCamera(Minecraft minecraft) {
        // Does nothing when no capture is pending. If no previous camera entity was saved, the
        // local player is used instead.
        if (pendingCapture == null) {
            return;
        }
        minecraft.m_91118_(pendingCapture.previousCamera != null ? pendingCapture.previousCamera : minecraft.f_91074_);
        minecraft.f_91066_.m_92157_(pendingCapture.previousCameraType);
        minecraft.f_91066_.f_92062_ = pendingCapture.previousHideGui;
    }

    /**
     * A snapshot of the state a capture must restore. Only delayTicks changes after construction,
     * when onClientTick counts it down.
     */
    private static final class PendingCapture {
        private final int observerEntityId;
        private final UUID captureRequestId;
        @Nullable
        private final Entity previousCamera;
        private final CameraType previousCameraType;
        private final boolean previousHideGui;
        private int delayTicks;

        private PendingCapture(int observerEntityId, UUID captureRequestId, @Nullable Entity previousCamera, CameraType previousCameraType,
                boolean previousHideGui, int delayTicks) {
            this.observerEntityId = observerEntityId;
            this.captureRequestId = captureRequestId;
            this.previousCamera = previousCamera;
            this.previousCameraType = previousCameraType;
            this.previousHideGui = previousHideGui;
            this.delayTicks = delayTicks;
        }
    }
}
