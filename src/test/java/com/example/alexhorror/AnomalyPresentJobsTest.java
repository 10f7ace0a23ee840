package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** Anomaly Rephased present: the dark scene, run warning, shadow tree peek and void stairway, each in its own spot of the world. */
class AnomalyPresentJobsTest {
    @TempDir
    static Path gameDir;
    static Launcher host;

    @BeforeAll
    static void boot() throws Exception {
        // Set before the host starts so that this run loads the mod.
        System.setProperty("standin.mods", "anomaly_rephased");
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
    void anomalyBridgeStagesDarkAlexBesideAnAnomalyOnItsJoinAndOnCommand() {
        // an anomaly joining the level rolls for the scene itself (the seed makes the roll pass, then fail)
        assertPrinted(TestHost.run(host, "tp 2000.5 64 0.5 0 0", "seed 1000003", "spawn anomaly_rephased:a_shadow 2000.5 64 20.5"),
                "[entity+] alexhorror:alex 1997.50 64.00 17.50", "[sound] anomaly_rephased:a_warning 2000.50");
        // This seed makes the join roll fail, so the anomaly here stages nothing until the
        // commands below.
        TestHost.run(host, "tp 1000.5 64 0.5 0 0", "seed 2000006", "spawn anomaly_rephased:a_shadow 1000.5 64 20.5");
        // A radius of 8 misses the anomaly 20 blocks away. The forced run with 32 reaches it.
        assertPrinted(TestHost.run(host, "/testanomalybridge 8"), "Anomaly dark scene failed: NO_ANOMALY_NEARBY");
        assertPrinted(TestHost.run(host, "/testanomalybridge force 32"),
                "[entity+] alexhorror:alex 997.50 64.00 17.50", "[sound] anomaly_rephased:a_warning 1000.50",
                "Anomaly dark scene triggered (force, radius=32).");
        // the player keeps looking at the scene: Alex's spot answers with a chase or a scream
        List<String> look = TestHost.run(host, "tick 60");
        // Either answer passes, since which one plays is chosen at random.
        assertTrue(TestHost.printed(look, "[sound] anomaly_rephased:a_chase 997.50") || TestHost.printed(look, "[sound] anomaly_rephased:a_scream 997.50"),
                String.join("\n", look));
        // A second forced scene is refused while the first Dark Alex is still there.
        assertPrinted(TestHost.run(host, "/testanomalybridge force"), "Anomaly dark scene failed: DARK_ALEX_ALREADY_ACTIVE");
    }

    @Test
    void runWarningStagesAlexAndAHappyThenReleasesItWhenThePlayerComesClose() {
        // She is staged 23 blocks ahead of the player.
        assertPrinted(TestHost.run(host, "tp 3000.5 64 0.5 0 0", "/testanomalyrunwarning", "/testanomalyrunwarning status"),
                "[entity+] alexhorror:alex 3000.50 64.00 23.50", "[entity+] anomaly_rephased:a_happy",
                "[sound] alexhorror:anomaly_alex_corrupted", "Anomaly Run Warning staged near Dev.", "phase=WAITING");
        assertPrinted(TestHost.run(host, "/testanomalyrunwarning"), "Anomaly Run Warning failed: ACTIVE_SCENE");
        // At z 16 the player is 7.5 blocks from her, close enough to release the scene within 100
        // ticks.
        assertPrinted(TestHost.run(host, "tp 3000.5 64 16", "tick 100", "/testanomalyrunwarning stop"),
                "[sound] alexhorror:alex_tells_you_run 3000.50", "[sound] anomaly_rephased:a_jumpscare2",
                "[entity-] alexhorror:alex", "[entity-] anomaly_rephased:a_happy", "Anomaly Run Warning scenes stopped.");
        assertPrinted(TestHost.run(host, "/testanomalyrunwarning stop"), "Anomaly Run Warning stop failed: NO_ACTIVE_SCENE");
    }

    @Test
    void treePeekPutsAlexAndAShadowBehindATreeUntilThePlayerLooksAtThem() {
        // A bare spot has no tree, so staging fails.
        assertPrinted(TestHost.run(host, "tp 4000.5 64 0.5 0 0", "/testanomalytreepeek"), "Anomaly Shadow Tree Peek failed: NO_VALID_TREE_PEEK");
        // A log topped with leaves gives the peek its trunk at 4000 64 12.
        assertPrinted(TestHost.run(host, "fill 3998.5 67 10 4002.5 69 14 minecraft:oak_leaves", "fill 4000 64 12 4000 68 12 minecraft:oak_log",
                        "/testanomalytreepeek", "/testanomalytreepeek status"),
                "[entity+] alexhorror:alex", "[entity+] anomaly_rephased:a_shadow", "Anomaly Shadow Tree Peek staged near Dev.",
                "trunk=BlockPos{x=4000, y=64, z=12}");
        // Looking at them removes both, so the stop that follows finds no scene.
        assertPrinted(TestHost.run(host, "tick 20", "look 8.7 3", "tick 2", "/testanomalytreepeek stop"),
                "[entity-] alexhorror:alex", "[entity-] anomaly_rephased:a_shadow", "Anomaly Shadow Tree Peek stop failed: NO_ACTIVE_SCENE");
    }

    @Test
    void voidStairwayDigsToTheVoidWhereTheDarknessWaitsAndStopRestoresIt() {
        // A second staging at the same spot is refused.
        assertPrinted(TestHost.run(host, "tp 5000.5 64 0.5 0 0", "/testanomalyvoidstairway", "/testanomalyvoidstairway",
                        "/testanomalyvoidstairway status"),
                "[block] 5000 63 5 minecraft:air", "Anomaly Void Stairway staged near Dev.",
                "Anomaly Void Stairway failed: ACTIVE_SCENE_NEARBY", "discovered=false darkness=7 entrance=5000,63,4 bottom=5000,-62,133");
        // Standing near the bottom marks the stairway discovered and brings the darkness. Climbing
        // away then sets off the chase sound.
        assertPrinted(TestHost.run(host, "tp 5000.5 -61 131.5 0 60", "tick 40", "/testanomalyvoidstairway status", "tp 5000.5 -40 100", "tick 40"),
                "[entity+] anomaly_rephased:a_darkness 5000.50 -65.55 133.50", "[sound] alexhorror:anomalies_whispering",
                "discovered=true", "sound anomaly_rephased:a_chase");
        // Stop removes the darkness and puts back the block dug out at the entrance.
        assertPrinted(TestHost.run(host, "tp 5000.5 64 0.5", "/testanomalyvoidstairway stop", "/testanomalyvoidstairway status"),
                "[entity-] anomaly_rephased:a_darkness", "[block] 5000 63 5 minecraft:grass_block", "Anomaly Void Stairway scenes stopped.",
                "No active Anomaly Void Stairway scenes.");
    }
}
