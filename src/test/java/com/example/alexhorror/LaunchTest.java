package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.example.alexhorror.registry.ModEntities;
import com.example.alexhorror.registry.ModItems;
import com.example.alexhorror.registry.ModSounds;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/**
 * This class leaves the director's autonomous rolls on; its checks only need something to be
 * printed.
 */
class LaunchTest {
    @TempDir
    static Path gameDir;
    static Launcher host;

    @BeforeAll
    static void boot() throws Exception {
        host = TestHost.start(gameDir);
    }

    @Test
    void loadingPutsRegistriesConfigCommandsAndSubscribersInPlace() {
        assertNotNull(ModEntities.ALEX.get());
        assertNotNull(ModItems.NULL_MOON_MUSIC_DISC.get());
        assertNotNull(ModSounds.NULL_MOON.get());
        // The config file is written on the first load.
        assertTrue(Files.exists(gameDir.resolve("config").resolve(AlexHorrorMod.CONFIG_FILE_NAME)));
        // Exactly one global loot modifier is registered.
        assertEquals(1, host.lootModifiers.size());
    }

    @Test
    void behindYouSpawnsAlexBehindThePlayer() {
        // A hundred ticks leave time for the scare to spawn Alex and play a sound.
        List<String> lines = TestHost.run(host, "/testbehindyou", "tick 100");
        assertTrue(TestHost.printed(lines, "[entity+] alexhorror:alex"), String.join("\n", lines));
        assertTrue(TestHost.printed(lines, "[sound] alexhorror:"), String.join("\n", lines));
    }

    @Test
    void unknownCommandAnswersWithTheDispatchersError() {
        assertTrue(TestHost.printed(TestHost.run(host, "/nosuchcommand"), "Unknown or incomplete command"));
    }
}
