package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** The Null Moon disc in chest loot (global loot modifier and its config) and the photo memory: capture, upload, frame and its texture. */
class LootAndPhotoJobsTest {
    private static final String DISC = "1 alexhorror:null_moon_music_disc";

    @TempDir
    static Path gameDir;
    static Launcher host;

    @BeforeAll
    static void boot() throws Exception {
        host = TestHost.start(gameDir);
        TestHost.run(host, "/alex director autonomous off");
    }

    private static void assertPrinted(List<String> lines, String... fragments) {
        for (String fragment : fragments) {
            assertTrue(TestHost.printed(lines, fragment), fragment + " not in:\n" + String.join("\n", lines));
        }
    }

    /** Edits the disc section of the common config file and lets the config watcher read it again. */
    private static void discConfig(boolean enabled, double chance) throws Exception {
        Path file = gameDir.resolve("config/Herobree (The other Alex)-common.toml");
        // Only the first `enabled =` and the first `chance =` are replaced, so this relies on the
        // disc keys being the first of their kind in the file.
        Files.writeString(file, Files.readString(file).replaceFirst("enabled = \\w+", "enabled = " + enabled)
                .replaceFirst("chance = [0-9.]+", "chance = " + chance));
        // The `config` line is what makes the host's config watcher read the file again.
        TestHost.run(host, "config");
    }

    /** Runs the lines, then ticks (the client uploads from its own thread) until the fragment is printed. */
    private static List<String> until(String fragment, String... lines) {
        List<String> all = new ArrayList<>(TestHost.run(host, lines));
        // At most 100 rounds of 0.05 s waits, about five seconds. Everything is returned even if
        // the fragment never shows, so the caller's assert reports the output.
        for (int i = 0; i < 100 && !TestHost.printed(all, fragment); i++) {
            all.addAll(TestHost.run(host, "wait 0.05", "tick 1"));
        }
        return all;
    }

    @Test
    void dungeonChestGetsTheDiscAtChanceOne() throws Exception {
        discConfig(true, 1.0);
        // A chance of 1.0 makes the roll certain.
        assertPrinted(TestHost.run(host, "loot minecraft:chests/simple_dungeon"), "[loot] minecraft:chests/simple_dungeon: [" + DISC + "]");
    }

    @Test
    void noDiscOutsideWhitelistedChestsOrWhenDisabled() throws Exception {
        discConfig(true, 1.0);
        // The zombie table is not a chest, and othermod's vault is not on the whitelist; both must
        // stay empty.
        List<String> lines = TestHost.run(host, "loot minecraft:entities/zombie", "loot othermod:chests/vault");
        assertPrinted(lines, "[loot] minecraft:entities/zombie: []", "[loot] othermod:chests/vault: []");
        discConfig(false, 1.0);
        assertPrinted(TestHost.run(host, "loot minecraft:chests/simple_dungeon"), "[loot] minecraft:chests/simple_dungeon: []");
        // Turned back on because the tests share one config file and run in no fixed order.
        discConfig(true, 1.0);
    }

    @Test
    void photoCaptureGiveAndPlaceShowTheCapturedImageInTheFrame() {
        List<String> lines = until("PhotoMemoryUploadPacket", "/alexphoto capture", "tick 10");
        assertPrinted(lines, "[entity+] minecraft:armor_stand", "Photo observer spawned. Hold still for the capture.",
                "[packet] alexhorror:main to Dev: PhotoMemoryCapturePacket", "[packet] alexhorror:main to server from Dev: PhotoMemoryUploadPacket");

        // A stone wall two blocks south of the player, who faces it.
        lines = until("[texture]", "/alexphoto give", "fill 0 64 2 0 66 2 minecraft:stone", "tp 0.5 64 0.5 0 0", "/alexphoto place", "tick 1");
        // The frame hangs on the wall's north face at z 1, one block up at y 65. The texture is
        // 320x180.
        assertPrinted(lines, "Photo frame item given.", "[block] 0 65 1 alexhorror:photo_frame", "Placed latest captured photo frame.",
                "PhotoMemoryImageRequestPacket", "[packet] alexhorror:main to Dev: PhotoMemoryImageDataPacket",
                "[texture] alexhorror:dynamic/photo_memory/shared_", " 320x180");
    }

    @Test
    void homeSitePhotoIsFramedInTheBaseWhileItsOwnerIsAway() {
        // A plank house far from the other tests, claimed as home: the guaranteed first capture starts by itself.
        List<String> lines = until("PhotoMemoryUploadPacket", "tp 1006.5 64 1006.5",
                "fill 1004 63 1004 1008 67 1008 minecraft:oak_planks", "fill 1005 64 1005 1007 66 1007 minecraft:air",
                "/alexhomereplica claim", "tick 200");
        assertPrinted(lines, "Home Claim recorded at Dev's position.", "[entity+] minecraft:armor_stand",
                "to Dev: PhotoMemoryCapturePacket", "PhotoMemoryUploadPacket");

        // Once the player is 80+ blocks away with no one near the house, the frame shows up there with the photo.
        lines = until("[texture]", "tp 1200.5 64 1006.5", "tick 1");
        // The mod chooses the exact spot, so any frame at x and z 1000 to 1099 is accepted.
        assertTrue(lines.stream().anyMatch(line -> line.matches("\\[block\\] 10\\d\\d \\d+ 10\\d\\d alexhorror:photo_frame")), String.join("\n", lines));
        assertPrinted(lines, "PhotoMemoryImageDataPacket", "[texture] alexhorror:dynamic/photo_memory/shared_");
    }

    @Test
    void photoPlaceNeedsAWallFaceInSight() {
        // With a photo of its own, the player looks at the ground, then at the sky.
        until("PhotoMemoryUploadPacket", "tp -500.5 64 -500.5 0 90", "/alexphoto capture", "tick 10");
        // Two different refusals: the ground is not a vertical face, and the sky has no wall
        // within reach.
        List<String> lines = TestHost.run(host, "/alexphoto place", "look 0 -90", "/alexphoto place");
        assertPrinted(lines, "Look at a vertical wall face.", "Look at a wall within 6 blocks.");
    }
}
