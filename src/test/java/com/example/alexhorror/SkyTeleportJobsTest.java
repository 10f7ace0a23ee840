package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** /skyteleport: the fall from the sky with Alex beside, the return before landing, cancel and stats. */
class SkyTeleportJobsTest {
    /**
     * All tests in this class share one host and world, so each uses its own x (100, 200, 300,
     * 400) and its own player.
     */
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
    void skyTeleportDropsThePlayerFromTheSkyBesideAlexAndReturnsThemBeforeLanding() {
        // The fall starts at y 319 above the same x and z, and Alex appears 5 blocks south of the
        // player (z 0.5 becomes 5.50).
        assertPrinted(TestHost.run(host, "tp 100.5 64 0.5 0 0", "/skyteleport"),
                "[packet] to Dev: teleport 100.50 319.00 0.50", "[entity+] alexhorror:alex 100.50 319.00 5.50",
                "OK Teleported to sky!");
        // Within 400 ticks the player is put back at the starting y 64 before landing, and Alex is
        // removed.
        assertPrinted(TestHost.run(host, "tick 400"),
                "[packet] to Dev: teleport 100.50 64.00 0.50", "[sound] minecraft:entity.enderman.teleport 100.50 64.00 0.50",
                "[entity-] alexhorror:alex 100.50");
    }

    @Test
    void cancelOnAnotherPlayerBringsThemBackAtOnce() {
        assertPrinted(TestHost.run(host, "player Steve", "as Steve tp 200.5 64 0.5 0 0", "/skyteleport Steve", "tick 5",
                        "/skyteleport cancel Steve"),
                "[packet] to Steve: teleport 200.50 319.00 0.50", "[packet] to Steve: teleport 200.50 64.00 0.50",
                "[entity-] alexhorror:alex 200.50", "Sky teleport cancelled - returned to safety");
    }

    @Test
    void statsCountThePlayersFalling() {
        // The trailing cancel matters: without it, the second stats call would still count Alexa.
        assertPrinted(TestHost.run(host, "player Alexa", "as Alexa tp 300.5 64 0.5 0 0", "/skyteleport Alexa",
                        "/skyteleport stats", "/skyteleport cancel Alexa"),
                "=== Sky Teleport Stats ===", "Currently falling players: 1");
        assertPrinted(TestHost.run(host, "/skyteleport stats"), "-> No active sky teleport events");
    }

    @Test
    void skyTeleportAnswersAFallingOrGroundedPlayerWithItsFailureText() {
        // Order matters. A cancel before any fall gives the "not falling" text, and a second
        // /skyteleport during the fall gives "already falling". The last cancel brings Dev down
        // for the other tests.
        assertPrinted(TestHost.run(host, "/skyteleport cancel", "tp 400.5 64 0.5 0 0", "/skyteleport", "/skyteleport",
                        "/skyteleport cancel"),
                "You're not currently falling from the sky!", "You're already falling from the sky!");
    }
}
