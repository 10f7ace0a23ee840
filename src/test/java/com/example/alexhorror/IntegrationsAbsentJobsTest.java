package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** No other mod present: each integration job answers with its own failure text or stays silent. */
class IntegrationsAbsentJobsTest {
    @TempDir
    static Path gameDir;
    static Launcher host;

    @BeforeAll
    static void boot() throws Exception {
        // Cleared because other test classes in the same JVM set it; without it the host starts
        // with no other mod.
        System.clearProperty("standin.mods");
        host = TestHost.start(gameDir);
        // The director's own rolls stay out of the way.
        TestHost.run(host, "/alex director autonomous off");
    }

    private static void assertPrinted(List<String> lines, String... fragments) {
        for (String fragment : fragments) {
            assertTrue(TestHost.printed(lines, fragment), fragment + " in:\n" + String.join("\n", lines));
        }
    }

    @Test
    void whisperingSpiritsAbsent() {
        assertPrinted(TestHost.run(host, "/testspirits"), "Whispering Spirits mod is not loaded!");
    }

    @Test
    void anomalyRephasedAbsent() {
        // The status and stop subcommands answer with their own no-scene text rather than the
        // mod-not-loaded failure.
        assertPrinted(TestHost.run(host, "/testanomalybridge", "/testanomalyrunwarning", "/testanomalytreepeek", "/testanomalyvoidstairway",
                        "/testanomalyrunwarning status", "/testanomalytreepeek stop", "/testanomalyvoidstairway status"),
                "Anomaly dark scene failed: MOD_NOT_LOADED", "Anomaly Run Warning failed: ANOMALY_MOD_NOT_LOADED",
                "Anomaly Shadow Tree Peek failed: ANOMALY_MOD_NOT_LOADED", "Anomaly Void Stairway failed: ANOMALY_MOD_NOT_LOADED",
                "No active Anomaly Run Warning scenes.", "Anomaly Shadow Tree Peek stop failed: NO_ACTIVE_SCENE",
                "No active Anomaly Void Stairway scenes.");
    }

    @Test
    void fromTheCavesAbsent() {
        assertPrinted(TestHost.run(host, "/testfromthecavesbillysleep", "/testfromthecavesbillysleep status",
                        "/testfromthecavesintegrations pet fixture", "/testfromthecavesintegrations tunnel natural",
                        "/testfromthecavesintegrations status"),
                "From the Caves Billy sleep event failed: FROM_THE_CAVES_NOT_LOADED", "[FromTheCavesBillySleep] loaded=false",
                "From The Caves integration failed: FROM_THE_CAVES_NOT_LOADED", "[FromTheCavesIntegrations] loaded=false active=0");
    }

    @Test
    void exposureAbsent() {
        // Without Exposure these commands are not registered at all, so the dispatcher's own error
        // is the answer.
        assertPrinted(TestHost.run(host, "/testexposurecameraalex next", "/testexposurephotoalex held"),
                "Unknown or incomplete command");
    }

    @Test
    void endOfHerobrineAbsent() {
        assertPrinted(TestHost.run(host, "/alexpoppy", "/alexstalker"), "Herobrine mod not loaded");
    }

    @Test
    void leaflessGroveAbsent() {
        // No grove exists anywhere in this world, so the position check is what fails.
        assertPrinted(TestHost.run(host, "tp 110.5 64 110.5", "/testleaflessgrovelightning"),
                "Leafless Grove lightning failed: Player is not inside a Leafless Grove structure.");
    }

    @Test
    void entityModelFeaturesAbsent() {
        List<String> lines = TestHost.run(host, "spawn alexhorror:herobree_cow 4000.5 64 5.5");
        // With Entity Model Features absent, spawning the cow must print nothing from it and write
        // no config file for it.
        assertFalse(TestHost.printed(lines, "[emf]"), String.join("\n", lines));
        assertFalse(Files.exists(gameDir.resolve("config").resolve("entity_model_features.json")));
    }
}
