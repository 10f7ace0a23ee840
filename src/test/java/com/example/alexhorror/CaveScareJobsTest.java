package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** Tunnel pass-by, window peek, cave silhouette, she's watching, log player, cave cry: each built in its own spot of the world. */
class CaveScareJobsTest {
    @TempDir
    static Path gameDir;
    static Launcher host;

    @BeforeAll
    static void boot() throws Exception {
        host = TestHost.start(gameDir);
    }

    private static void assertPrinted(List<String> lines, String... fragments) {
        for (String fragment : fragments) {
            assertTrue(TestHost.printed(lines, fragment), fragment + " in:\n" + String.join("\n", lines));
        }
    }

    @Test
    void tunnelPassByRunsAlexAcrossTheTunnelMouth() {
        assertPrinted(TestHost.run(host, "fill 0 50 0 0 51 3 minecraft:air", "fill -6 50 4 6 53 8 minecraft:air",
                        "tp 0.5 50 0.5 0 0", "tick 2", "/testtunnelpassby", "tick 100"),
                "Tunnel Pass-By event queued!", "[entity+] alexhorror:alex", "[packet] to Dev: sound alexhorror:heartbeat",
                "Tunnel Pass-By crossed opening", "[entity-] alexhorror:alex");
    }

    @Test
    void windowPeekShowsAlexOutsideTheWindowUntilSeen() {
        assertPrinted(TestHost.run(host, "fill 97 64 4 103 66 4 minecraft:oak_planks", "fill 100 65 4 100 65 4 minecraft:glass",
                        "tp 100.5 64 0.5 0 0", "/testwindowpeek", "/testwindowpeek", "tick 20"),
                "[entity+] alexhorror:alex 100.50 64.00 5.50", "Window Peek event triggered!", "Window Peek failed: ALREADY_ACTIVE",
                "[entity-] alexhorror:alex 100.50 64.00 5.50");
    }

    @Test
    void caveSilhouetteStandsAtTheFarEndOfTheCaveUntilApproached() {
        assertPrinted(TestHost.run(host, "fill 198 40 -2 202 43 30 minecraft:air", "tp 200.5 40 0.5 0 0", "tick 2",
                        "/testcavesilhouette", "tick 60"),
                "Cave Silhouette event queued!", "[entity+] alexhorror:alex 200.50 40.00 30.50");
        assertPrinted(TestHost.run(host, "tp 200.5 40 22.5", "tick 2"), "[entity-] alexhorror:alex 200.50 40.00 30.50");
    }

    @Test
    void shesWatchingArmedForSleepShowsAlexBySomeoneAsleep() {
        assertPrinted(TestHost.run(host, "fill 297 64 -3 303 66 -3 minecraft:oak_planks", "fill 300 65 -3 300 65 -3 minecraft:glass",
                        "fill 300 64 3 300 64 3 minecraft:red_bed[facing=south,part=head]",
                        "fill 300 64 2 300 64 2 minecraft:red_bed[facing=south,part=foot]",
                        "tp 300.5 64.6 2.5 180 0", "time 18000", "/testsheswatching 30", "tick 5", "use 300 64 3", "tick 5"),
                "She's Watching debug armed for 30s.", "[sleep] Dev sleeps at 300 64 3", "[entity+] alexhorror:alex",
                "[She's Watching] Debug trigger fired on sleep.");
        assertPrinted(TestHost.run(host, "tick 120", "time 1000"), "[sleep] Dev wakes up", "[entity-] alexhorror:alex");
    }

    @Test
    void logPlayerStandsBesideATreeUntilThePlayerComesClose() {
        assertPrinted(TestHost.run(host, "fill 400 64 15 400 68 15 minecraft:oak_log", "tp 400.5 64 0.5 0 0", "/testlogplayer"),
                "[entity+] alexhorror:log_player 400.50 64.00 14.50", "Log Player Sighting triggered near Dev.");
        assertPrinted(TestHost.run(host, "tp 400.5 64 13", "tick 2"), "[entity-] alexhorror:log_player 400.50 64.00 14.50");
    }

    @Test
    void caveCryIsHeardDeeperInTheCaveUntilStopped() {
        assertPrinted(TestHost.run(host, "fill 498 40 -2 502 43 30 minecraft:air", "tp 500.5 40 0.5 0 0", "tick 2",
                        "/testcavecry start", "tick 5", "/testcavecry status", "/testcavecry stop"),
                "Cave cry started. active=true", "[sound] alexhorror:alex_crying", "Cave cry: active=true cries=1/",
                "Cave cry stopped.");
    }

    @Test
    void caveScaresAnswerWithTheirFailureWhenTheSettingIsWrong() {
        assertPrinted(TestHost.run(host, "tp 900.5 64 0.5 0 0", "tick 2",
                        "/testtunnelpassby", "/testwindowpeek Dev", "/testcavesilhouette", "/testlogplayer",
                        "/testcavecry start", "/testcavecry stop", "/testsheswatching 10", "tick 205"),
                "Tunnel Pass-By failed: NO_CRAMPED_CEILING", "Window Peek failed: NO_WINDOW_NEARBY",
                "Cave Silhouette failed: NOT_IN_CAVE", "Log Player Sighting failed: NO_MATCHING_LOG_PLACEMENT",
                "Cave cry start failed: NOT_IN_CAVE", "Cave cry stop failed: NO_ACTIVE_SCENE",
                "[She's Watching] Debug wait expired before sleeping.");
    }
}
